/*
 * Keeps the signed-in user, a loading flag and an error message as Compose state, and runs each
 * sign-in, profile and password action against ApiClient inside viewModelScope. TokenManager
 * persists the token and user, so currentUser starts from the stored copy and the UI can show it
 * before any network call returns. Each action maps the three NetworkResult cases either to state
 * updates or to a caller callback. When a stored session exists, creation triggers a profile
 * refresh, and a 401 there clears the session. Profile pictures are shrunk into a small Base64
 * JPEG off the main thread before upload.
 */
package com.example.itmda.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.itmda.network.ApiClient
import com.example.itmda.network.GoogleAuthRequest
import com.example.itmda.network.LoginRequest
import com.example.itmda.network.NetworkResult
import com.example.itmda.network.RegisterRequest
import com.example.itmda.network.ResetPasswordRequest
import com.example.itmda.network.TokenManager
import com.example.itmda.network.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenManager = TokenManager.getInstance(application)
    private val apiClient = ApiClient.getInstance(application)

    /**
     * Seeded from persisted storage, and only this class can change it, so every login, refresh,
     * upload and logout path goes through the setters below.
     */
    var currentUser by mutableStateOf(tokenManager.getUser())
        private set

    var isLoading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * The refresh runs only with a stored session, so an anonymous start makes no profile request.
     */
    init {
        if (tokenManager.isLoggedIn()) {
            refreshProfile()
        }
    }

    fun uploadProfilePicture(context: android.content.Context, uri: android.net.Uri) {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            // Reading the content URI and scaling the bitmap run on the IO dispatcher so the main
            // thread is not blocked; a null result means decoding or encoding failed.
            val base64 = withContext(Dispatchers.IO) { uriToBase64(context, uri) }
            if (base64 == null) {
                isLoading = false
                errorMessage = "Failed to process image"
                return@launch
            }
            when (val result = apiClient.updateProfilePicture(base64)) {
                is NetworkResult.Success -> {
                    // The returned user replaces the current one but keeps the rank already held,
                    // and the merged user is persisted; the `!!` holds because currentUser was
                    // just assigned.
                    currentUser = result.data.copy(rank = currentUser?.rank)
                    tokenManager.saveUser(currentUser!!)
                }
                is NetworkResult.Error -> errorMessage = result.message
                is NetworkResult.Exception -> errorMessage = result.throwable.localizedMessage ?: "Failed to upload profile picture"
            }
            // Cleared after every result branch; the early-return path above clears it on its own.
            isLoading = false
        }
    }

    fun refreshProfile() {
        viewModelScope.launch {
            // This silent refresh leaves isLoading and errorMessage untouched, and a network
            // exception is ignored, so the cached user stays shown.
            val result = apiClient.getProfile()
            when (result) {
                is NetworkResult.Success -> {
                    val profile = result.data
                    val user = profile.user.copy(rank = profile.rank)
                    currentUser = user
                    tokenManager.saveUser(user)
                }
                is NetworkResult.Error -> {
                    // An HTTP 401 means the stored session was rejected, so local auth is cleared;
                    // other error codes keep the cached user.
                    if (result.code == 401) logout()
                }
                is NetworkResult.Exception -> { }
            }
        }
    }

    fun login(usernameOrEmail: String, password: String, onSuccess: () -> Unit = {}) {
        // Validation runs synchronously before any coroutine, so a blank field sets the error
        // without a request and without toggling isLoading.
        if (usernameOrEmail.isBlank() || password.isBlank()) {
            errorMessage = "Please enter username and password"
            return
        }
        isLoading = true
        errorMessage = null

        viewModelScope.launch {
            // Only the identifier is trimmed; the password is sent exactly as typed.
            val result = apiClient.login(
                LoginRequest(usernameOrEmail.trim(), password)
            )
            isLoading = false

            when (result) {
                is NetworkResult.Success -> {
                    // The token and user are persisted before currentUser is set and onSuccess
                    // runs, so a navigation callback already sees a stored session.
                    tokenManager.saveAuth(result.data.token, result.data.user)
                    currentUser = result.data.user
                    onSuccess()
                }
                is NetworkResult.Error -> {
                    errorMessage = result.message
                }
                is NetworkResult.Exception -> {
                    errorMessage = result.throwable.localizedMessage
                        ?: "Failed to connect to server"
                }
            }
        }
    }

    fun register(
        username: String,
        email: String,
        password: String,
        displayName: String? = null,
        onSuccess: () -> Unit = {}
    ) {
        if (username.isBlank() || email.isBlank() || password.isBlank()) {
            errorMessage = "All fields are required"
            return
        }
        isLoading = true
        errorMessage = null

        viewModelScope.launch {
            val result = apiClient.register(
                RegisterRequest(
                    username = username.trim(),
                    email = email.trim(),
                    password = password,
                    displayName = displayName?.trim()?.takeIf { it.isNotBlank() }
                )
            )
            isLoading = false

            when (result) {
                is NetworkResult.Success -> {
                    tokenManager.saveAuth(result.data.token, result.data.user)
                    currentUser = result.data.user
                    onSuccess()
                }
                is NetworkResult.Error -> {
                    errorMessage = result.message
                }
                is NetworkResult.Exception -> {
                    errorMessage = result.throwable.localizedMessage
                        ?: "Registration failed"
                }
            }
        }
    }

    fun loginWithGoogle(idToken: String, onSuccess: () -> Unit = {}) {
        // A blank token is rejected locally with no network call.
        if (idToken.isBlank()) {
            errorMessage = "Invalid Google ID token"
            return
        }
        isLoading = true
        errorMessage = null

        viewModelScope.launch {
            val result = apiClient.googleAuth(GoogleAuthRequest(idToken))
            isLoading = false

            when (result) {
                is NetworkResult.Success -> {
                    tokenManager.saveAuth(result.data.token, result.data.user)
                    currentUser = result.data.user
                    onSuccess()
                }
                is NetworkResult.Error -> {
                    errorMessage = result.message
                }
                is NetworkResult.Exception -> {
                    errorMessage = result.throwable.localizedMessage
                        ?: "Google sign-in failed"
                }
            }
        }
    }

    /**
     * Purely local: storage and state are cleared with no server call, and isLoading is left as it
     * is.
     */
    fun logout() {
        tokenManager.clear()
        currentUser = null
        errorMessage = null
    }

    fun clearError() {
        errorMessage = null
    }

    /**
     * Decodes the image at [uri], scales its longer side to [maxSize] keeping the
     * aspect ratio, and returns it as a Base64-encoded JPEG, or null on failure.
     */
    private fun uriToBase64(context: Context, uri: Uri, maxSize: Int = 128): String? {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            val originalBitmap = inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }

            // A null bitmap means the stream could not be decoded as an image.
            if (originalBitmap == null) return null

            // Resize logic
            val width = originalBitmap.width
            val height = originalBitmap.height
            val ratio: Float = width.toFloat() / height.toFloat()
            val newWidth: Int
            val newHeight: Int

            // The longer side becomes maxSize: 400x200 gives ratio 2.0 and a 128x64 result,
            // 200x400 gives ratio 0.5 and 64x128, and a square goes to the else branch as 128x128.
            // Images smaller than maxSize are scaled up as well.
            if (width > height) {
                newWidth = maxSize
                newHeight = (newWidth / ratio).toInt()
            } else {
                newHeight = maxSize
                newWidth = (newHeight * ratio).toInt()
            }

            val resizedBitmap = android.graphics.Bitmap.createScaledBitmap(
                originalBitmap, newWidth, newHeight, true
            )

            val outputStream = java.io.ByteArrayOutputStream()
            // Compress to JPEG, quality 70
            resizedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, outputStream)
            val byteArray = outputStream.toByteArray()

            // NO_WRAP yields a single line with no inserted line breaks.
            android.util.Base64.encodeToString(byteArray, android.util.Base64.NO_WRAP)
        } catch (e: Exception) {
            // Any exception turns into null, which uploadProfilePicture reports as "Failed to
            // process image".
            e.printStackTrace()
            null
        }
    }

    /**
     * This method and resetPassword leave isLoading and errorMessage untouched and report only
     * through onResult, passing true with the server message on success and false otherwise; the
     * exception message passed on may be null.
     */
    fun requestPasswordReset(email: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            when (val result = apiClient.requestPasswordReset(email)) {
                is NetworkResult.Success -> onResult(true, result.data.message)
                is NetworkResult.Error -> onResult(false, result.message)
                is NetworkResult.Exception -> onResult(false, result.throwable.message)
            }
        }
    }

    fun resetPassword(email: String, code: String, newPassword: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            // Email, code and new password are sent untrimmed and without local validation.
            when (val result = apiClient.resetPassword(ResetPasswordRequest(email, code, newPassword))) {
                is NetworkResult.Success -> onResult(true, result.data.message)
                is NetworkResult.Error -> onResult(false, result.message)
                is NetworkResult.Exception -> onResult(false, result.throwable.message)
            }
        }
    }
}
