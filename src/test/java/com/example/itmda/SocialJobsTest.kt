/*
 * Exercises the friends and leaderboard screens for the signed-in user ada while other users act
 * through their own ApiClient instances. register gives a token first, and clientOf wraps that
 * token so calls run as that user. Each API call runs before the UI step that must see its effect.
 * The UI is then refreshed or reopened to pick up the change.
 */
package com.example.itmda

import com.example.itmda.network.ApiClient
import com.example.itmda.network.NetworkResult
import com.example.itmda.network.SyncUsageRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocialJobsTest : AppTest() {
    /** Another user's device: its own client with its own session. */
    private fun clientOf(token: String) = ApiClient({ token })

    @Test
    fun friendRequestIsSentAcceptedListedAndRemoved() {
        storedSession("ada")
        val bob = clientOf(register("bob").first)
        launch()
        openFromDrawer("Friends")
        click("Send request")
        waitForText("Please enter a valid username or email")

        type("Username or email", "bob")
        click("Send request")
        waitForText("Friend request sent to bob")
        runBlocking {
            // bob has exactly one pending request, ada's, so single() finds it and he accepts it.
            val request = (bob.getPendingRequests() as NetworkResult.Success).data.single()
            bob.respondToFriendRequest(request.id, accept = true)
        }
        // The acceptance happened outside ada's screen, so bob shows only after a refresh.
        click("Refresh")
        waitForText("@bob")
        click("Remove")
        waitForText("No friends yet.")
        assertFalse(shown("@bob"))
    }

    @Test
    fun leaderboardTabsRankEveryoneAndFriendsAndMarkTheCurrentUser() {
        storedSession("ada")
        val (bobToken, _) = register("bob")
        val (carolToken, _) = register("carol")
        runBlocking {
            // After these syncs the scores are carol 80, bob 50 and ada 0, so the global board
            // ranks carol #1, bob #2 and ada #3.
            clientOf(bobToken).syncUsage(SyncUsageRequest(scoreIncrement = 50))
            clientOf(carolToken).syncUsage(SyncUsageRequest(scoreIncrement = 80))
            clientOf(bobToken).sendFriendRequest("ada")
        }
        launch()
        openFromDrawer("Friends")
        waitForText("Accept")
        click("Accept")
        openFromDrawer("Leaderboard")
        waitForText("ada (You)")
        assertTrue(shown("#3") && shown("carol") && shown("80"))

        // The friends board holds only ada and her accepted friend bob: bob with 50 is #1, ada
        // with 0 is #2, and carol drops out, leaving no #3.
        click("Friends")
        waitFor { !shown("carol") }
        assertTrue(shown("#1") && shown("bob") && shown("#2") && shown("ada (You)"))
        assertFalse(shown("#3"))
    }
}
