/*
 * Tests the score counter, the goals screen, the multiplier bands and the stop-time sync against
 * the stub. advance() drives time instead of real waiting. The view model is fetched from the
 * running activity, so the test reads the same instance the screens use.
 */
package com.example.itmda

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.itmda.network.ApiClient
import com.example.itmda.network.NetworkResult
import com.example.itmda.network.SyncUsageRequest
import com.example.itmda.network.TokenManager
import com.example.itmda.ui.ScoreViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScoreJobsTest : AppTest() {
    /**
     * Same provider and owner as the activity, so this returns the activity's own instance rather
     * than a new one.
     */
    private fun scoreViewModel() = onActivity { ViewModelProvider(it)[ScoreViewModel::class.java] }

    @Test
    fun homeScoreGrowsWhileSignedIn() {
        storedSession("ada")
        launch()
        // The profile refresh at launch lands first.
        waitFor { TokenManager.getInstance(app).getUser()?.rank != null }
        compose.waitForIdle()
        // 10 seconds at 2 points a second gives about 20; the 1.0 delta allows for one tick either
        // way.
        advance(10)
        // No social minutes yet: 2 points a second, the fraction cut off.
        val score = scoreViewModel().score
        assertEquals(20.0, score.toDouble(), 1.0)
        // Waiting for the exact number confirms the home screen shows the view model's value.
        waitForText(score.toString())
        assertTrue(shown("Multiplier x2.00"))
    }

    @Test
    fun goalIsSavedAndSocialMinutesChangeTheMultiplier() {
        storedSession("ada")
        launch()
        openFromDrawer("Your Goals")
        type("Daily goal (hours)", "1.5")
        click("Save goal")
        // The typed string is stored as-is under "daily_goal_hours" in "itmda_goals", checked
        // right after the click.
        assertEquals("1.5", app.getSharedPreferences("itmda_goals", Context.MODE_PRIVATE).getString("daily_goal_hours", null))
        // 1.5 hours is 5400 seconds, shown as "1h 30m 0s".
        waitForText("of 1h 30m 0s", substring = true)
        type("Daily goal (hours)", "many")
        click("Save goal")
        // Non-numeric input does not keep the earlier 1.5; the goal shown becomes 3 hours.
        waitForText("of 3h 0m 0s", substring = true)

        type("Minutes", "45")
        click("Save minutes")
        assertEquals(45L, scoreViewModel().socialMediaMinutesToday)
        // 45 minutes lies above 30 and up to 60, so x1.00; 200 is past 121, so x0.50 follows.
        waitForText("Multiplier: x1.00")
        type("Minutes", "200")
        click("Save minutes")
        waitForText("Multiplier: x0.50")
    }

    @Test
    fun unsyncedPointsOutliveARestart() {
        storedSession("ada")
        val first = launch()
        waitFor { TokenManager.getInstance(app).getUser()?.rank != null }
        advance(10)
        val earned = scoreViewModel().score
        // The backend is gone, so the pause saves the points but can't sync them.
        backend.stop()
        first.close()
        launch()
        compose.waitForIdle()
        // The check uses >= because the new activity may already have earned more after restoring
        // the saved points.
        assertTrue(scoreViewModel().score >= earned)
    }

    @Test
    fun multiplierFollowsTheSocialMinutesBands() {
        // The pairs sit on band edges: 15 and 16 straddle one edge, and 120 and 121 another.
        // Moving a boundary by one minute fails here.
        val bands = mapOf(15L to 2.0, 16L to 1.5, 30L to 1.5, 60L to 1.0, 120L to 0.75, 121L to 0.5)
        // Built directly without an activity; no launch is needed to exercise the multiplier.
        val idle = ScoreViewModel(app)
        for ((minutes, multiplier) in bands) {
            idle.updateSocialMediaScreenTime(minutes)
            // The delta is 0.0, so each multiplier must match exactly.
            assertEquals("$minutes min", multiplier, idle.multiplier, 0.0)
        }
    }

    @Test
    fun stoppingTheActivitySyncsThePointsEarnedSinceTheLastSync() {
        storedSession("ada")
        val (bobToken, _) = register("bob")
        // A separate ApiClient with bob's token gives bob 100 points on the server before ada's
        // activity starts.
        runBlocking { ApiClient({ bobToken }).syncUsage(SyncUsageRequest(scoreIncrement = 100)) }
        val scenario = launch()
        advance(10)
        val earned = scoreViewModel().score
        // CREATED stops the activity. The test then waits for the stored score to equal the points
        // earned.
        scenario.moveToState(Lifecycle.State.CREATED)
        val tokens = TokenManager.getInstance(app)
        waitFor { tokens.getUser()?.score == earned }
        // With bob at 100 and ada at about 20, ada must rank second.
        assertEquals(2, tokens.getUser()?.rank)
        val profile = runBlocking { ApiClient.getInstance(app).getProfile() } as NetworkResult.Success
        assertEquals(earned, profile.data.user.score)
    }
}
