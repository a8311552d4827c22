/*
 * Serializable record of the milliseconds spent in one app on one usage date.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

@Serializable
data class AppUsageRecordDto(
    val packageName: String,
    val appName: String,
    val timeSpentMillis: Long,
    val usageDate: String
)
