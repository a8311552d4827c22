/*
 * Serializable request body carrying a single string that identifies the target user.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

@Serializable
data class SendFriendRequest(
    val targetUsernameOrEmail: String
)
