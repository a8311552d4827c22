/*
 * Turns a per-friend key function into LazyColumn's index-based key; the index must lie within
 * items.
 */
package com.example.itmda.ui

import com.example.itmda.network.UserDto

class FriendItemKey(
    private val key: (UserDto) -> Any,
    private val items: List<UserDto>
) : (Int) -> Any {
    /**
     * Maps a list position to the caller's key for that friend.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
