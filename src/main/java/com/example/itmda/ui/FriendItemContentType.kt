/*
 * Adapts a per-friend content-type function to LazyColumn's index-based contentType, reading the
 * friend at each position from the given list.
 */
package com.example.itmda.ui

import com.example.itmda.network.UserDto

class FriendItemContentType(
    private val contentType: (UserDto) -> Any?,
    private val items: List<UserDto>
) : (Int) -> Any? {
    /**
     * Maps a list position to that friend's content type, possibly null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
