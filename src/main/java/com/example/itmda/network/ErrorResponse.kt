package com.example.itmda.network

import kotlinx.serialization.Serializable

/**
 * Defaults let bodies with either key, or neither, decode; both may be null.
 */
@Serializable
data class ErrorResponse(
    val message: String? = null,
    val error: String? = null
)
