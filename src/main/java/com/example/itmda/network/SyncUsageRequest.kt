/*
 * Serializable payload pairing app usage records with a score increment.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, either field may be absent and decode to an empty list or zero.
 */
@Serializable
data class SyncUsageRequest(
    val records: List<AppUsageRecordDto> = emptyList(),
    val scoreIncrement: Int = 0
)
