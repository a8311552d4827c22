/*
 * Wraps a UserDto with a friend count and rank; missing fields take their defaults.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileResponse(
    val user: UserDto,
    val friendCount: Int = 0,
    val rank: Int? = null
)
