package com.example.itmda.ui

import com.example.itmda.network.FriendRequestDto

/**
 * Default content type for friend request items: always null.
 */
class FriendRequestNullContentType : (FriendRequestDto) -> Void? {
    /**
     * Void? admits only null, so no other type can be returned.
     */
    override fun invoke(item: FriendRequestDto): Void? = null
}
