/*
 * Serializable friend request record holding an id, a nested UserDto and a status; createdAt
 * defaults to null, so payloads that omit it still decode.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestDto(
    val id: Int,
    val user: UserDto,
    val status: String,
    val createdAt: String? = null
)
