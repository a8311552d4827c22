/*
 * Serializable sync result; every field has a default, so missing JSON keys still decode.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncUsageResponse(
    val success: Boolean = true,
    val syncedCount: Int = 0,
    val updatedScore: Long = 0,
    val newRank: Int? = null
)
