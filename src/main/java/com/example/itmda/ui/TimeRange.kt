package com.example.itmda.ui

/** Time ranges supported by the screen-time query engine. */
enum class TimeRange(val label: String) {
    /**
     * Daily queries use a rolling 24-hour window unless no events are found.
     */
    DAILY("Daily"),
    WEEKLY("Weekly"),
    MONTHLY("Monthly")
}
