/*
 * Holds one app's package name, display name and total foreground time.
 */
package com.example.itmda.ui

data class AppUsageInfo(
    val packageName: String,
    val appName: String,
    val totalTimeInForeground: Long
)
