/*
 * Serializable leaderboard row where every field has a default, and id falls back to userId when
 * absent.
 */
package com.example.itmda.network

import kotlinx.serialization.Serializable

/** A single row of the leaderboard. */
@Serializable
data class LeaderboardEntryDto(
    val rank: Int = 0,
    val userId: Int = 0,
    val id: Int = userId,
    val username: String = "",
    val displayName: String? = null,
    val score: Int = 0,
    val profilePicture: String? = null,
    val isCurrentUser: Boolean = false
) {
    /**
     * Getter-only alias of profilePicture, so it is not serialized and is null whenever
     * profilePicture is.
     */
    val avatarUrl: String? get() = profilePicture
}
