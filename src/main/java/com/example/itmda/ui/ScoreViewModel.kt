/*
 * Accumulates a focus score while the user is logged in, using a coroutine on viewModelScope that
 * ticks ten times a second and adds a tenth of the current multiplier on each tick. The multiplier
 * comes from the social-media minutes the user enters plus a boost for unbroken scoring time.
 * Score, today's focus seconds and social minutes are stored in SharedPreferences, and the daily
 * values are zeroed whenever the stored date differs from today. Only the points above
 * lastSyncedScore are sent to the backend as an increment, and lastSyncedScore advances only when
 * that call succeeds. The constructor reconciles with the stored user profile before scoring
 * starts, and onResume, onPause and the logout path start and stop the loop.
 */
package com.example.itmda.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.itmda.network.ApiClient
import com.example.itmda.network.NetworkResult
import com.example.itmda.network.SyncUsageRequest
import com.example.itmda.network.TokenManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScoreViewModel(application: Application) : AndroidViewModel(application) {
    private val sharedPrefs: SharedPreferences =
        application.getSharedPreferences("itmda_prefs", Context.MODE_PRIVATE)
    private val apiClient = ApiClient.getInstance(application)
    private val tokenManager = TokenManager.getInstance(application)

    // High-precision accumulator behind the whole-number score state
    private var _score = 0.0
    /**
     * Whole-number view of _score, truncated each tick; for example, an accumulator of 12.97 shows
     * 12.
     */
    var score by mutableLongStateOf(0L)
        private set

    var multiplier by mutableDoubleStateOf(1.0)
        private set
    var todayFocusSeconds by mutableLongStateOf(0L)
        private set
    var socialMediaMinutesToday by mutableLongStateOf(0L)
        private set

    var isSyncing by mutableStateOf(false)
        private set

    /**
     * Score already reported to the backend; each sync sends score minus this value, floored at
     * zero.
     */
    private var lastSyncedScore = 0L
    private var scoringJob: Job? = null
    /**
     * Counts ticks since scoring last started and is zeroed on every stop, so the boost rewards
     * only an unbroken session.
     */
    private var tickCount = 0L
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    init {
        // Load saved score
        val localScore = sharedPrefs.getLong("saved_score", 0L)
        _score = localScore.toDouble()
        score = localScore
        
        lastSyncedScore = sharedPrefs.getLong("last_synced_score", 0L)
        
        // Runs before the daily values are read, so values left from an earlier day are zeroed in
        // prefs first and load as 0.
        checkAndResetDailyStats()
        
        // Load today's focus seconds
        todayFocusSeconds = sharedPrefs.getLong("today_focus_seconds", 0L)
        
        // Load manual social media minutes
        socialMediaMinutesToday = sharedPrefs.getLong("today_social_minutes", 0L)

        // Sync with the stored user profile
        val user = tokenManager.getUser()
        if (user != null) {
            // The stored profile wins when it is ahead of the local score or nothing has been
            // synced yet. The adopted score then counts as synced, and is stored as such, so no
            // increment is sent for it and a later start keeps the points earned on top of it.
            if (score < user.score || !sharedPrefs.contains("last_synced_score")) {
                val jsonScore = user.score
                _score = jsonScore.toDouble()
                score = jsonScore
                lastSyncedScore = jsonScore
                saveProgress()
                sharedPrefs.edit().putLong("last_synced_score", lastSyncedScore).apply()
            }
        }

        if (tokenManager.isLoggedIn()) {
            startScoring()
        }
    }

    /**
     * Stores the user-entered minutes and applies the new base rate at once, without waiting for
     * the next tick.
     */
    fun updateSocialMediaScreenTime(minutes: Long) {
        socialMediaMinutesToday = minutes
        sharedPrefs.edit().putLong("today_social_minutes", minutes).apply()
        recalculateMultiplier()
    }

    private fun recalculateMultiplier() {
        // For example, 45 minutes falls in the third band and gives 1.0, and 121 minutes gives
        // 0.5.
        val baseMultiplier = when {
            socialMediaMinutesToday <= 15 -> 2.0
            socialMediaMinutesToday <= 30 -> 1.5
            socialMediaMinutesToday <= 60 -> 1.0
            socialMediaMinutesToday <= 120 -> 0.75
            else -> 0.5
        }

        // Persistence boost: +0.25x every 30 minutes of focus (at 10 ticks per second)
        val boost = (tickCount / 18000L) * 0.25
        
        // For example, 90 social minutes and 36000 ticks (one hour) give 0.75 + 2 × 0.25 = 1.25.
        multiplier = (baseMultiplier + boost).coerceAtLeast(0.2)
    }

    /**
     * Adopting the server score marks it as synced, so it is never sent back as an increment.
     * Scoring is started either way when the user is logged in.
     */
    fun syncScoreFromServer(serverScore: Long) {
        // Overwrite the local score only if the server score is higher or nothing has been synced yet
        if (serverScore > score || (score == 0L && serverScore > 0L) || !sharedPrefs.contains("last_synced_score")) {
            _score = serverScore.toDouble()
            score = serverScore
            lastSyncedScore = serverScore
            saveProgress()
            sharedPrefs.edit().putLong("last_synced_score", lastSyncedScore).apply()
        }
        if (tokenManager.isLoggedIn()) {
            startScoring()
        }
    }

    /**
     * Also removes last_reset_date, so the next daily check treats the day as new and writes the
     * date again.
     */
    fun resetScore() {
        stopScoringAndResetMultiplier()
        _score = 0.0
        score = 0L
        lastSyncedScore = 0L
        todayFocusSeconds = 0L
        socialMediaMinutesToday = 0L
        
        sharedPrefs.edit()
            .remove("saved_score")
            .remove("last_synced_score")
            .remove("today_focus_seconds")
            .remove("today_social_minutes")
            .remove("last_reset_date")
            .apply()
    }

    /**
     * Stops the loop first so the score is frozen before the increment is computed. Network
     * failures are swallowed, and local state is cleared in finally on the main thread, so
     * onComplete runs once whichever way the request ends.
     */
    fun syncOnLogout(records: List<com.example.itmda.network.AppUsageRecordDto> = emptyList(), onComplete: () -> Unit) {
        stopScoringAndResetMultiplier()
        saveProgress() // Save local progress before sync attempt

        if (!tokenManager.isLoggedIn()) {
            resetScore()
            onComplete()
            return
        }

        // Points earned since the last successful sync; zero when the stored profile set a higher
        // baseline.
        val scoreDiff = (score - lastSyncedScore).coerceAtLeast(0L).toInt()
        if (scoreDiff <= 0 && records.isEmpty()) {
            resetScore()
            onComplete()
            return
        }

        isSyncing = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = com.example.itmda.network.SyncUsageRequest(
                    records = records,
                    scoreIncrement = scoreDiff
                )
                apiClient.syncUsage(request)
            } catch (e: Exception) {
                // Ignore network errors on logout sync; local state is cleared regardless
            } finally {
                withContext(Dispatchers.Main) {
                    isSyncing = false
                    resetScore()
                    onComplete()
                }
            }
        }
    }

    fun onResume() {
        checkAndResetDailyStats()
        if (tokenManager.isLoggedIn()) {
            startScoring()
        }
    }

    /**
     * Scoring is stopped only when isInteractive is true; otherwise the loop keeps running and the
     * session boost keeps growing.
     */
    fun onPause(isInteractive: Boolean) {
        saveProgress()
        if (isInteractive) {
            stopScoringAndResetMultiplier()
        }
        
        // Background sync with backend
        syncWithBackend()
    }

    /**
     * onComplete(false) means the user is not logged in, a sync is already in flight, or the
     * request failed; onComplete(true) is also used when there is nothing to send.
     */
    fun syncWithBackend(
        records: List<com.example.itmda.network.AppUsageRecordDto> = emptyList(),
        onComplete: (Boolean) -> Unit = {}
    ) {
        // While a sync is in flight its points are not yet marked synced, so a second sync (the
        // pause and the stop both ask for one) would send them again.
        if (!tokenManager.isLoggedIn() || isSyncing) {
            onComplete(false)
            return
        }

        // Snapshot taken before launching, so points earned while the request is in flight stay
        // above lastSyncedScore and go out in the next sync.
        val currentScore = score
        val scoreDiff = (currentScore - lastSyncedScore).coerceAtLeast(0L).toInt()

        if (scoreDiff == 0 && records.isEmpty()) {
            onComplete(true)
            return
        }

        isSyncing = true
        viewModelScope.launch(Dispatchers.IO) {
            val request = SyncUsageRequest(
                records = records,
                scoreIncrement = scoreDiff
            )

            val result = apiClient.syncUsage(request)
            isSyncing = false
            if (result is NetworkResult.Success) {
                // Uses the snapshot, not the live score, so only the points actually sent are
                // marked as synced.
                lastSyncedScore = currentScore
                sharedPrefs.edit().putLong("last_synced_score", lastSyncedScore).apply()

                // Update user in tokenManager
                val u = tokenManager.getUser()
                if (u != null) {
                    // Stores the server's totals in the profile so the next constructor comparison
                    // sees the up-to-date score and rank.
                    val updatedUser = u.copy(
                        score = result.data.updatedScore,
                        rank = result.data.newRank
                    )
                    tokenManager.saveUser(updatedUser)
                }
                onComplete(true)
            } else {
                // On failure lastSyncedScore stays unchanged, so the same points are sent again by
                // the next sync.
                onComplete(false)
            }
        }
    }

    /**
     * Idempotent: returns early when logged out or when a loop is already running, so at most one
     * scoring job exists at a time.
     */
    fun startScoring() {
        if (!tokenManager.isLoggedIn()) return
        if (scoringJob?.isActive == true) return

        // viewModelScope runs on the main dispatcher, so the state updates here happen on the main
        // thread and the loop is cancelled when the ViewModel is cleared.
        scoringJob = viewModelScope.launch {
            while (isActive) {
                delay(100) // 0.1 sec (10 ticks per second)
                tickCount++

                // 1. Update foreground timer every 1 second (10 ticks)
                if (tickCount % 10L == 0L) {
                    todayFocusSeconds++
                }

                // 2. Recalculate multipliers dynamically
                recalculateMultiplier()

                // 3. Accumulate score in high-precision double accumulator
                _score += (multiplier * 0.1)

                // 4. Update UI state value
                score = _score.toLong()
            }
        }
    }

    /**
     * Compares today's formatted local date with the stored one; when they differ it zeroes both
     * daily counters in memory and in prefs and records today.
     */
    private fun checkAndResetDailyStats() {
        val today = dateFormat.format(Date())
        val savedDate = sharedPrefs.getString("last_reset_date", "")
        if (today != savedDate) {
            todayFocusSeconds = 0L
            
            socialMediaMinutesToday = 0L
            
            sharedPrefs.edit()
                .putString("last_reset_date", today)
                .putLong("today_focus_seconds", 0L)
                .putLong("today_social_minutes", 0L)
                .apply()
        }
    }

    /**
     * Stores the truncated score, not _score, so the fraction earned toward the next point is lost
     * across restarts.
     */
    private fun saveProgress() {
        sharedPrefs.edit()
            .putLong("saved_score", score)
            .putLong("today_focus_seconds", todayFocusSeconds)
            .putLong("today_social_minutes", socialMediaMinutesToday)
            .apply()
    }

    /**
     * tickCount is reset before recalculating, so the multiplier drops straight back to its base
     * rate without the session boost.
     */
    private fun stopScoringAndResetMultiplier() {
        scoringJob?.cancel()
        tickCount = 0L
        recalculateMultiplier()
    }
}
