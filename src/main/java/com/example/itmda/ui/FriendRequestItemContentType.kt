/*
 * Adapts a per-request content-type function to LazyColumn's index-based contentType, reading the
 * request at each position from the given list.
 */
package com.example.itmda.ui

import com.example.itmda.network.FriendRequestDto

class FriendRequestItemContentType(
    private val contentType: (FriendRequestDto) -> Any?,
    private val items: List<FriendRequestDto>
) : (Int) -> Any? {
    /**
     * Maps a list position to that request's content type, possibly null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
