package com.example.itmda.network

import kotlinx.serialization.Serializable

/**
 * Request body for updating the user's profile picture.
 */
@Serializable
data class UpdateProfilePictureRequest(
    val base64Image: String
)
