/*
 * Turns a per-request key function into LazyColumn's index-based key; the index must lie within
 * items, or the lookup throws.
 */
package com.example.itmda.ui

import com.example.itmda.network.FriendRequestDto

class FriendRequestItemKey(
    private val key: (FriendRequestDto) -> Any,
    private val items: List<FriendRequestDto>
) : (Int) -> Any {
    /**
     * Maps a list position to the caller's key for that request.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
