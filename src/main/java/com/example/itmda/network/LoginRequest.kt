package com.example.itmda.network

import kotlinx.serialization.Serializable

/** Body of POST auth/login. */
@Serializable
data class LoginRequest(
    val usernameOrEmail: String,
    val password: String
)
