/*
 * UI-level tests for sign-in, account creation, password reset and Google sign-in, all against the
 * stub. Each test acts through the AppTest helpers and checks the on-screen text or what
 * TokenManager stored. The text "AEON" serves as the sign that the home screen has been reached.
 */
package com.example.itmda

import androidx.lifecycle.ViewModelProvider
import com.example.itmda.network.TokenManager
import com.example.itmda.ui.AuthViewModel
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : AppTest() {
    @Test
    fun signInOpensHomeAndABlankFieldIsRefused() {
        register("ada")
        launch()
        // The first click comes with both fields empty, so the validation message must appear
        // before any credentials are typed.
        click("Sign in")
        waitForText("Please enter username and password")
        type("Username or email", "ada@example.com")
        type("Password", "secret1")
        click("Sign in")
        waitForText("AEON")
        assertEquals("ada", TokenManager.getInstance(app).getUser()?.username)
    }

    @Test
    fun createAccountSignsTheNewUserIn() {
        launch()
        click("Create an account")
        type("Username", "grace")
        type("Email", "grace@example.com")
        type("Password", "hopper1")
        type("Display name (optional)", "Grace Hopper")
        click("Create account")
        waitForText("AEON")
        assertEquals("Grace Hopper", TokenManager.getInstance(app).getUser()?.displayName)
    }

    @Test
    fun forgotPasswordSetsANewPasswordThatSignsIn() {
        register("ada")
        launch()
        click("Forgot password?")
        type("Email", "ada@example.com")
        click("Send reset code")
        compose.waitUntil(10_000) { shown("Reset code") }
        val code = backend.resetCodeFor("ada@example.com")!!
        // The reversed code plus an extra digit is one character longer than the real code, so it
        // can never match.
        type("Reset code", code.reversed() + "9")
        type("New password", "newpass1")
        click("Reset password")
        waitForText("Invalid or expired reset code")
        type("Reset code", code)
        click("Reset password")
        // A successful reset returns to the sign-in form, detected by its field label.
        compose.waitUntil(10_000) { shown("Username or email") }
        type("Username or email", "ada")
        type("Password", "newpass1")
        click("Sign in")
        waitForText("AEON")
    }

    @Test
    fun googleSignInThroughTheActivitysAuthViewModel() {
        launch()
        val auth = onActivity { ViewModelProvider(it)[AuthViewModel::class.java] }
        // The error is asserted with no wait, so a blank token must be refused synchronously.
        onActivity { auth.loginWithGoogle(" ") }
        assertEquals("Invalid Google ID token", auth.errorMessage)

        // Builds a three-part token: URL-safe, unpadded Base64 of a header and of a payload,
        // followed by a fixed third part. The payload's email and name are what the assertions
        // check.
        fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val idToken = part("""{"alg":"RS256"}""") + "." +
            part("""{"email":"grace@example.com","name":"Grace Hopper"}""") + ".c2ln"
        var signedIn = false
        // waitFor idles the main looper until the callback passed to loginWithGoogle has run.
        onActivity { auth.loginWithGoogle(idToken) { signedIn = true } }
        waitFor { signedIn }
        assertEquals("grace@example.com", auth.currentUser?.email)
        assertTrue(TokenManager.getInstance(app).isLoggedIn())
    }
}
