package com.example.itmda.ui

import com.example.itmda.network.UserDto

/**
 * Default content type for friend items: always null.
 */
class FriendNullContentType : (UserDto) -> Void? {
    /**
     * Void? admits only null, so no other type can be returned.
     */
    override fun invoke(item: UserDto): Void? = null
}
