/*
 * Holds a user as decoded by kotlinx.serialization; fields that have defaults may be missing from
 * the input.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

/**
 * avatarUrl has only a getter and no backing field, so it is never read from or written to JSON.
 */
@Serializable
data class UserDto(
    val id: Int,
    val username: String,
    val email: String,
    val displayName: String? = null,
    val score: Long = 0,
    val profilePicture: String? = null,
    val rank: Int? = null,
    val createdAt: String? = null
) {
    /** Alias for [profilePicture]. */
    val avatarUrl: String? get() = profilePicture
}
