package com.example.itmda.network

import kotlinx.serialization.Serializable

/** A plain confirmation text from the backend. */
@Serializable
data class MessageResponse(
    val message: String
)
