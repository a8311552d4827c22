/*
 * Serializable request body whose only field is the email address for a forgotten-password
 * request.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(val email: String)
