package com.example.itmda.network

import kotlinx.serialization.Serializable

/** Leaderboard entries together with an optional rank. */
@Serializable
data class LeaderboardResponse(
    val entries: List<LeaderboardEntryDto>,
    val userRank: Int? = null
)
