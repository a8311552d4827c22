/*
 * One end-to-end profile run: a stored session opens the profile, a generated PNG goes through the
 * picker, and the stored picture is compared with the server's. The dark-mode switch is then
 * checked across a relaunch, and Log out must return to the sign-in form. NATIVE graphics mode
 * lets Bitmap encode and decode real pixels under Robolectric.
 */
package com.example.itmda

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.itmda.network.ApiClient
import com.example.itmda.network.NetworkResult
import com.example.itmda.network.TokenManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobTest : AppTest() {
    @Test
    fun pictureIsUploadedDarkModeIsKeptAndLogOutReturnsToSignIn() {
        storedSession("ada")
        val first = launch()
        openFromDrawer("My Profile")
        waitForText("Rank: #1")

        // A 300×200 red PNG is written to the app cache, so the picker result can point at it with
        // a file URI.
        val image = File(app.cacheDir, "me.png")
        image.outputStream().use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        click("Change picture")
        onActivity {
            // Robolectric records the intent the launcher started. receiveResult then delivers
            // RESULT_OK with the file URI to that same request.
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        // The upload finishes off the main thread; the stored user gains a picture once it does.
        waitFor { TokenManager.getInstance(app).getUser()?.profilePicture != null }
        val profile = runBlocking { ApiClient.getInstance(app).getProfile() } as NetworkResult.Success
        // The locally stored string and the server's copy must be identical.
        assertEquals(TokenManager.getInstance(app).getUser()?.profilePicture, profile.data.user.profilePicture)
        compose.onNodeWithContentDescription("Profile picture").assertIsDisplayed()
        assertEquals(1, TokenManager.getInstance(app).getUser()?.rank)
        assertTrue(shown("Rank: #1"))

        // The dark-mode switch is the only toggleable node on the profile.
        compose.onNode(isToggleable()).performClick()
        // The relaunched activity must read the choice back from storage for the switch to be on.
        first.close()
        launch()
        openFromDrawer("My Profile")
        compose.onNode(isToggleable()).assertIsOn()

        click("Log out")
        waitForText("Username or email")
        assertFalse(TokenManager.getInstance(app).isLoggedIn())
    }
}
