/*
 * Builds the profile page from two view models: AuthViewModel.currentUser supplies the name,
 * email, rank and picture, and ScoreViewModel supplies the live score and sync state. Change
 * picture opens the system content picker, and a chosen URI goes to
 * viewModel.uploadProfilePicture. While isLoading is true, that button is disabled and a spinner
 * shows. Theme and navigation belong to the caller: the switch reports through onThemeToggle, and
 * Log out and Back only invoke onLogout and onBack.
 */
package com.example.itmda.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The signed-in user's profile and score, with the picture upload, the dark-mode switch and
 * log out.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    viewModel: AuthViewModel,
    scoreViewModel: ScoreViewModel,
    isDarkMode: Boolean,
    onThemeToggle: (Boolean) -> Unit
) {
    // The context is read here during composition because the picker's result callback runs later,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    val user = viewModel.currentUser
    // A null or blank displayName falls back to username, and a missing user gives an empty
    // string. For example, displayName " " with username "ada" shows "ada".
    val name = user?.displayName?.takeIf { it.isNotBlank() } ?: user?.username.orEmpty()

    // The picture arrives as a Base64 JPEG; it is decoded once per string. Data that does not
    // decode falls back to the placeholder.
    val picture = user?.profilePicture
    // Keying on the string means a new picture after an upload is decoded again, while
    // recompositions with the same string reuse the bitmap.
    val bitmap = remember(picture) {
        if (picture.isNullOrBlank()) null
        else try {
            val bytes = Base64.decode(picture, Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not an image, which also leads to
            // the placeholder.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    // GetContent starts an ACTION_GET_CONTENT intent for the MIME type given to launch;
    // ProfileJobTest checks that action.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        // uri is null when the user leaves the picker without choosing.
        if (uri != null) viewModel.uploadProfilePicture(context, uri)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Profile picture",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
            )
        } else {
            // The placeholder circle has the picture's size and shows the name's first letter
            // upper-cased. An empty name leaves the circle without a letter.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    name.take(1).uppercase(),
                    style = MaterialTheme.typography.headlineLarge,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }
        Button(onClick = { pickImage.launch("image/*") }, enabled = !viewModel.isLoading) {
            Text("Change picture")
        }
        // isLoading and errorMessage belong to AuthViewModel as a whole, so they reflect any of
        // its calls, not just the upload.
        if (viewModel.isLoading) {
            CircularProgressIndicator()
        }
        viewModel.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        Text(name, style = MaterialTheme.typography.headlineSmall)
        // Email is shown only when a user object exists.
        if (user != null) {
            Text(user.email, style = MaterialTheme.typography.bodyMedium)
        }
        // The score comes from ScoreViewModel rather than from the user object, so it follows the
        // live counter.
        Text("Score: ${scoreViewModel.score}", style = MaterialTheme.typography.titleMedium)
        // The rank line is left out until the user object carries a rank.
        user?.rank?.let {
            Text("Rank: #$it", style = MaterialTheme.typography.titleMedium)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Dark mode", style = MaterialTheme.typography.bodyLarge)
            // The switch only mirrors isDarkMode and reports taps; it moves only when the caller
            // passes the new value back in.
            Switch(checked = isDarkMode, onCheckedChange = onThemeToggle)
        }

        // Disabled while a sync runs, so the logout sync is not started twice.
        Button(
            onClick = onLogout,
            enabled = !scoreViewModel.isSyncing,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Log out") }
        // Back stays enabled even during loading or a sync.
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Back")
        }
    }
}
