/*
 * Serializable request body wrapping a single idToken string for Google authentication.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

@Serializable
data class GoogleAuthRequest(val idToken: String)
