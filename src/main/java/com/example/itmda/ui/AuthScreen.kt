/*
 * One screen switches between three forms through a saveable mode: sign in, register and the
 * two-step password reset. Typed text lives in saveable state, so it survives recreation. Sign-in
 * and registration go through AuthViewModel, which reports through isLoading and errorMessage. The
 * reset calls answer only through callbacks, so the screen keeps its own busy flag, message and
 * success flag for them. Any running call disables every button, and changing forms clears both
 * kinds of message.
 */
package com.example.itmda.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** The three forms the screen can show. */
private enum class AuthMode { SignIn, Register, ForgotPassword }

/**
 * Sign in, create an account, or reset a forgotten password. [onSuccess] runs after a successful
 * sign-in or registration.
 */
@Composable
fun AuthScreen(onSuccess: () -> Unit, viewModel: AuthViewModel) {
    // Saveable, so a rotation or process recreation reopens the same form.
    var mode by rememberSaveable { mutableStateOf(AuthMode.SignIn) }

    var usernameOrEmail by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    // The register and forgot-password forms share this field, so an address typed in one is
    // already filled in the other.
    var email by rememberSaveable { mutableStateOf("") }
    // The sign-in and register forms share this field, and switchTo clears no field, so a typed
    // password carries over between them.
    var password by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }

    // Forgot-password state. The reset calls report only through their callback, so the screen
    // tracks its own busy flag and the message each call returns.
    var codeSent by rememberSaveable { mutableStateOf(false) }
    var resetCode by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    // Plain remember: after a recreation the pending callback would not clear a restored flag.
    var resetBusy by remember { mutableStateOf(false) }
    // Stays shown under every form until switchTo or a new reset request clears it.
    var resetMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // Picks the colour of resetMessage: primary after success, error otherwise.
    var resetOk by rememberSaveable { mutableStateOf(false) }

    // Every button below is enabled by !busy, so a sign-in, registration or reset request blocks
    // the others while it runs.
    val busy = viewModel.isLoading || resetBusy

    // Clears both message sources, so text from one form never shows on another. Resetting
    // codeSent makes the forgot-password form always open at step 1. Typed fields and resetCode
    // are kept.
    fun switchTo(newMode: AuthMode) {
        viewModel.clearError()
        resetMessage = null
        codeSent = false
        mode = newMode
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        Text("ITMDA", style = MaterialTheme.typography.headlineLarge)
        Text(
            when (mode) {
                AuthMode.SignIn -> "Sign in"
                AuthMode.Register -> "Create an account"
                AuthMode.ForgotPassword -> "Reset your password"
            },
            style = MaterialTheme.typography.titleMedium
        )

        when (mode) {
            AuthMode.SignIn -> {
                OutlinedTextField(
                    value = usernameOrEmail,
                    onValueChange = { usernameOrEmail = it },
                    label = { Text("Username or email") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                // The sign-in result is not tracked here; the view model receives onSuccess and
                // reports failure through errorMessage.
                Button(
                    onClick = { viewModel.login(usernameOrEmail, password, onSuccess) },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Sign in") }
                TextButton(onClick = { switchTo(AuthMode.Register) }, enabled = !busy) {
                    Text("Create an account")
                }
                TextButton(onClick = { switchTo(AuthMode.ForgotPassword) }, enabled = !busy) {
                    Text("Forgot password?")
                }
            }

            AuthMode.Register -> {
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    label = { Text("Display name (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // displayName is passed as typed, so an optional field left blank arrives as an
                // empty string.
                Button(
                    onClick = {
                        viewModel.register(
                            username = username,
                            email = email,
                            password = password,
                            displayName = displayName,
                            onSuccess = onSuccess
                        )
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Create account") }
                TextButton(onClick = { switchTo(AuthMode.SignIn) }, enabled = !busy) {
                    Text("Back to sign in")
                }
            }

            AuthMode.ForgotPassword -> {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth()
                )
                // codeSent picks the step. It becomes true only on a successful code request and
                // false again through switchTo or a finished reset.
                if (!codeSent) {
                    // Step 1: ask the server to email a reset code.
                    Button(
                        onClick = {
                            resetBusy = true
                            resetMessage = null
                            viewModel.requestPasswordReset(email.trim()) { ok, msg ->
                                resetBusy = false
                                resetOk = ok
                                // The server's text wins, and the fixed text appears only when msg
                                // is null. For example, ok = true with msg = null shows "Reset
                                // code sent" in the primary colour.
                                resetMessage = msg ?: if (ok) "Reset code sent" else "Could not send reset code"
                                // A failure keeps step 1, with the email still editable, so the
                                // user can correct it and retry.
                                if (ok) codeSent = true
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Send reset code") }
                } else {
                    // Step 2: the code from the email and the new password.
                    OutlinedTextField(
                        value = resetCode,
                        onValueChange = { resetCode = it },
                        label = { Text("Reset code") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it },
                        label = { Text("New password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Email and code are trimmed, but the new password is sent as typed, so spaces
                    // in it count.
                    Button(
                        onClick = {
                            resetBusy = true
                            resetMessage = null
                            viewModel.resetPassword(email.trim(), resetCode.trim(), newPassword) { ok, msg ->
                                resetBusy = false
                                resetOk = ok
                                resetMessage = msg ?: if (ok) "Password reset" else "Could not reset password"
                                // It sets mode directly instead of calling switchTo, because
                                // switchTo would null resetMessage and the confirmation would
                                // vanish on arrival.
                                if (ok) {
                                    // Back to sign-in; the success message stays visible there.
                                    viewModel.clearError()
                                    // Clearing the code and new password means a later reset
                                    // starts empty at step 1.
                                    codeSent = false
                                    resetCode = ""
                                    newPassword = ""
                                    mode = AuthMode.SignIn
                                }
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Reset password") }
                }
                TextButton(onClick = { switchTo(AuthMode.SignIn) }, enabled = !busy) {
                    Text("Back to sign in")
                }
            }
        }

        // One spinner serves both the view model's calls and the screen's own reset calls.
        if (busy) {
            CircularProgressIndicator()
        }
        // Can show together with the view model's error below, since each source is cleared on its
        // own.
        resetMessage?.let {
            Text(
                it,
                color = if (resetOk) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
        }
        // Filled by login or register in the view model; cleared here only through switchTo or a
        // successful reset.
        viewModel.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}
