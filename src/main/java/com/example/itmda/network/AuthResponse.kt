/*
 * Serializable authentication response that pairs a token string with a UserDto.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: UserDto
)
