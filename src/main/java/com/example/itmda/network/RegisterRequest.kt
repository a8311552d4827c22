package com.example.itmda.network

import kotlinx.serialization.Serializable

/** Body of POST auth/register; displayName is optional. */
@Serializable
data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val displayName: String? = null
)
