package com.example.itmda.network

import kotlinx.serialization.Serializable

/** Body of POST friends/respond: accept or decline one pending request. */
@Serializable
data class RespondFriendRequest(
    val requestId: Int,
    val accept: Boolean
)
