/*
 * Holds the Social screen's state as Compose-observable properties and fills it from ApiClient
 * inside viewModelScope. refresh starts four fetches at once, awaits them all, then applies each
 * successful result on its own. Each action method sets isActionLoading, clears errorMessage,
 * calls one ApiClient method, then reports the outcome through errorMessage or successMessage and
 * an onComplete(Boolean) callback. After a successful send, accept or remove, refresh reloads
 * everything, while a reject only filters the local pending list. Messages stay set until the UI
 * calls clearMessages, and selectedTab keeps a public setter so the UI can change it directly.
 */
package com.example.itmda.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.itmda.network.ApiClient
import com.example.itmda.network.FriendRequestDto
import com.example.itmda.network.LeaderboardEntryDto
import com.example.itmda.network.NetworkResult
import com.example.itmda.network.UserDto
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * ViewModel for the Social screen.
 *
 * Manages:
 * - Friends list
 * - Pending friend requests
 * - Global leaderboard
 * - Friend leaderboard
 * - Friend request actions (send, accept, reject, remove)
 */
class SocialViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Obtained from ApiClient.getInstance with the Application this ViewModel was built with, and
     * used for every network call below.
     */
    private val apiClient = ApiClient.getInstance(application)

    // ── State ────────────────────────────────────────────────────────────

    /** Current user's friends list */
    var friends by mutableStateOf<List<UserDto>>(emptyList())
        private set

    /** Pending incoming friend requests */
    var pendingRequests by mutableStateOf<List<FriendRequestDto>>(emptyList())
        private set

    /** Global leaderboard entries */
    var globalLeaderboard by mutableStateOf<List<LeaderboardEntryDto>>(emptyList())
        private set

    /** Friends-only leaderboard entries */
    var friendsLeaderboard by mutableStateOf<List<LeaderboardEntryDto>>(emptyList())
        private set

    /** Which leaderboard tab is active */
    var selectedTab by mutableIntStateOf(0)

    /** Loading states */
    var isLoading by mutableStateOf(false)
        /**
         * Tracks refresh only; single actions use isActionLoading, so an action followed by its
         * refresh can briefly show both as true.
         */
        private set

    /** Action loading (sending/accepting/removing a friend) */
    var isActionLoading by mutableStateOf(false)
        private set

    /** Error message from last failed operation */
    var errorMessage by mutableStateOf<String?>(null)
        /**
         * Set by refresh only when the global leaderboard fails, and by any action that fails.
         */
        private set

    /** Success message (cleared after display) */
    var successMessage by mutableStateOf<String?>(null)
        /**
         * Cleared only by clearMessages and at the start of sendFriendRequest, never by refresh,
         * so a message set just before an action's refresh survives it.
         */
        private set

    // ── Init ─────────────────────────────────────────────────────────────

    init {
        // Runs at construction, so loading starts as soon as the screen first obtains this
        // ViewModel.
        refresh()
    }

    /**
     * Refresh all social data from the backend.
     * Fetches friends, pending requests, and leaderboard in parallel.
     */
    fun refresh() {
        isLoading = true
        // successMessage is left alone here because actions set it and then call refresh.
        errorMessage = null

        // All four async children start before the first await, so total time is roughly that of
        // the slowest call rather than the sum.
        viewModelScope.launch {
            // Fetch all data concurrently
            val friendsDeferred = async { apiClient.getFriends() }
            val pendingDeferred = async { apiClient.getPendingRequests() }
            val globalLbDeferred = async { apiClient.getGlobalLeaderboard() }
            val friendsLbDeferred = async { apiClient.getFriendsLeaderboard() }

            // Awaiting in this order does not serialise the requests; it only fixes the order in
            // which results are read.
            val friendsResult = friendsDeferred.await()
            val pendingResult = pendingDeferred.await()
            val globalResult = globalLbDeferred.await()
            val friendsLbResult = friendsLbDeferred.await()

            isLoading = false

            // Update state from results
            if (friendsResult is NetworkResult.Success) {
                // On failure the previous list is kept and no error is shown; the same holds for
                // pending requests and the friends leaderboard.
                friends = friendsResult.data
            }
            if (pendingResult is NetworkResult.Success) {
                pendingRequests = pendingResult.data
            }
            if (globalResult is NetworkResult.Success) {
                // The leaderboard response wraps its list, so only entries is stored.
                globalLeaderboard = globalResult.data.entries
            } else if (globalResult is NetworkResult.Error) {
                errorMessage = globalResult.message
            } else if (globalResult is NetworkResult.Exception) {
                // localizedMessage can be null, in which case the fixed fallback text is shown.
                errorMessage = globalResult.throwable.localizedMessage ?: "Failed to load leaderboard"
            }
            if (friendsLbResult is NetworkResult.Success) {
                friendsLeaderboard = friendsLbResult.data.entries
            }
        }
    }

    // ── Actions ──────────────────────────────────────────────────────────

    /**
     * Send a friend request to a user by username or email.
     */
    fun sendFriendRequest(targetUsernameOrEmail: String, onComplete: (Boolean) -> Unit = {}) {
        // Empty or whitespace-only input returns here without a network call and without invoking
        // onComplete.
        if (targetUsernameOrEmail.isBlank()) {
            errorMessage = "Please enter a valid username or email"
            return
        }

        isActionLoading = true
        errorMessage = null
        successMessage = null

        viewModelScope.launch {
            // Surrounding whitespace is stripped before sending, so " alice " is sent as "alice".
            val result = apiClient.sendFriendRequest(targetUsernameOrEmail.trim())
            isActionLoading = false

            when (result) {
                is NetworkResult.Success -> {
                    successMessage = "Friend request sent to ${targetUsernameOrEmail}"
                    // refresh launches its own coroutine and is not awaited, so onComplete(true)
                    // runs before the reloaded lists arrive.
                    refresh() // Refresh the lists
                    onComplete(true)
                }
                is NetworkResult.Error -> {
                    errorMessage = result.message
                    onComplete(false)
                }
                is NetworkResult.Exception -> {
                    errorMessage = result.throwable.localizedMessage ?: "Failed to send request"
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Accept an incoming friend request.
     */
    fun acceptRequest(requestId: Int, onComplete: (Boolean) -> Unit = {}) {
        isActionLoading = true
        errorMessage = null

        viewModelScope.launch {
            // Accept and reject share one endpoint and differ only in the accept flag.
            val result = apiClient.respondToFriendRequest(requestId, accept = true)
            isActionLoading = false

            when (result) {
                is NetworkResult.Success -> {
                    successMessage = "Friend request accepted"
                    // A full reload is needed because accepting changes the friends list, pending
                    // requests and friends leaderboard together.
                    refresh() // Fully refresh friends list
                    onComplete(true)
                }
                is NetworkResult.Error -> {
                    errorMessage = result.message
                    onComplete(false)
                }
                is NetworkResult.Exception -> {
                    errorMessage = result.throwable.localizedMessage ?: "Failed to accept request"
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Reject an incoming friend request.
     */
    fun rejectRequest(requestId: Int, onComplete: (Boolean) -> Unit = {}) {
        isActionLoading = true
        errorMessage = null

        viewModelScope.launch {
            val result = apiClient.respondToFriendRequest(requestId, accept = false)
            isActionLoading = false

            // Unlike accept, no refresh follows a decline, so friends and both leaderboards keep
            // their current values.
            when (result) {
                is NetworkResult.Success -> {
                    // Remove from local pending list immediately
                    pendingRequests = pendingRequests.filter { it.id != requestId }
                    successMessage = "Friend request declined"
                    onComplete(true)
                }
                is NetworkResult.Error -> {
                    errorMessage = result.message
                    onComplete(false)
                }
                is NetworkResult.Exception -> {
                    errorMessage = result.throwable.localizedMessage ?: "Failed to decline request"
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Remove a friend by their user ID.
     */
    fun removeFriend(friendId: Int, onComplete: (Boolean) -> Unit = {}) {
        isActionLoading = true
        errorMessage = null

        viewModelScope.launch {
            val result = apiClient.removeFriend(friendId)
            isActionLoading = false

            when (result) {
                is NetworkResult.Success -> {
                    // The friend disappears at once, before the refresh result arrives; for friend
                    // ids [3, 7, 9] and friendId 7 the list becomes [3, 9].
                    friends = friends.filter { it.id != friendId }
                    successMessage = "Friend removed"
                    // The refresh later replaces friends with the server's list and updates both
                    // leaderboards.
                    refresh() // Refresh leaderboard after removal
                    onComplete(true)
                }
                is NetworkResult.Error -> {
                    errorMessage = result.message
                    onComplete(false)
                }
                is NetworkResult.Exception -> {
                    errorMessage = result.throwable.localizedMessage ?: "Failed to remove friend"
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Clear messages after they've been shown.
     */
    fun clearMessages() {
        // The UI calls this after showing a message; without it, a message stays visible until the
        // next action replaces it.
        errorMessage = null
        successMessage = null
    }
}
