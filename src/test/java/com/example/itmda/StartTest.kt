/*
 * Checks which screen the app opens on: the sign-in screen without a stored session, the sign-in
 * screen again when the backend refuses the stored token, and the home dashboard when the session
 * is valid, from which each drawer entry must reach its screen.
 */
package com.example.itmda

import androidx.compose.ui.test.onNodeWithContentDescription
import com.example.itmda.network.TokenManager
import com.example.itmda.network.UserDto
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun withoutSessionTheSignInScreenShows() {
        launch()
        assertTrue(shown("Sign in"))
        compose.onNodeWithContentDescription("Menu").assertDoesNotExist()
    }

    @Test
    fun aStoredSessionTheBackendRefusesEndsOnTheSignInScreen() {
        // The backend never issued this token, so the check is refused and the saved session must
        // end up cleared.
        TokenManager.getInstance(app).saveAuth("expired", UserDto(7, "ada", "ada@example.com"))
        launch()
        waitForText("Username or email")
        assertFalse(TokenManager.getInstance(app).isLoggedIn())
    }

    @Test
    fun withStoredSessionHomeShowsAndTheDrawerReachesEachScreen() {
        storedSession("ada")
        launch()
        assertTrue(shown("AEON"))
        // Each drawer label is paired with the title its screen must show; Home Dashboard comes
        // last and leads back to AEON.
        val titles = listOf(
            "My Profile" to "My Profile",
            "Your Goals" to "Your Daily Goals",
            "Screen Time" to "Screen Time Tracking",
            "Friends" to "Friends",
            "Leaderboard" to "Leaderboard",
            "Home Dashboard" to "AEON"
        )
        for ((item, title) in titles) {
            openFromDrawer(item)
            // The title doubles as the assertion message, naming the screen that did not appear.
            assertTrue(title, shown(title))
        }
    }
}
