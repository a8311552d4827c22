package com.example.itmda.network

import kotlinx.serialization.Serializable

/** Body of POST auth/reset-password: the emailed one-time code and the new password. */
@Serializable
data class ResetPasswordRequest(
    val email: String,
    val code: String,
    val newPassword: String
)
