package com.example.itmda.network

import kotlinx.serialization.Serializable

/**
 * Defaults let bodies with any of the keys, or none, decode; each may be null.
 */
@Serializable
data class ErrorResponse(
    val message: String? = null,
    val error: String? = null,
    val details: String? = null
)
