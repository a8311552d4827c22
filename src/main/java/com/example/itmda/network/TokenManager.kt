/*
 * Stores a JWT token and a JSON-encoded user in a private SharedPreferences file, shared through
 * one lazily created instance per process. saveAuth writes both entries in one edit, saveUser
 * replaces only the user, and clear removes both. All writes use apply, so they return before the
 * data reaches disk. Reads go straight to the preferences, and getUser decodes the stored JSON,
 * giving null when nothing is stored or decoding fails.
 */
package com.example.itmda.network

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TokenManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Unknown keys are skipped on decode, so stored JSON with extra fields still yields a UserDto.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        private const val PREFS_NAME = "timesaver_auth_prefs"
        private const val KEY_AUTH_TOKEN = "jwt_auth_token"
        private const val KEY_USER_DATA = "cached_user_data"

        @Volatile
        private var instance: TokenManager? = null

        fun getInstance(context: Context): TokenManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from each creating an
            // instance.
            return instance ?: synchronized(this) {
                // Keeps the application context rather than the caller's, so the long-lived
                // singleton does not hold on to a short-lived context.
                instance ?: TokenManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Saves the JWT token and user data to SharedPreferences.
     */
    fun saveAuth(token: String, user: UserDto) {
        prefs.edit()
            .putString(KEY_AUTH_TOKEN, token)
            .putString(KEY_USER_DATA, json.encodeToString(user))
            .apply()
    }
    
    /**
     * Updates only the cached user data.
     */
    fun saveUser(user: UserDto) {
        prefs.edit()
            .putString(KEY_USER_DATA, json.encodeToString(user))
            .apply()
    }

    /**
     * Retrieves the saved JWT token.
     */
    fun getToken(): String? {
        return prefs.getString(KEY_AUTH_TOKEN, null)
    }

    /**
     * Retrieves the cached user data.
     */
    fun getUser(): UserDto? {
        val userJson = prefs.getString(KEY_USER_DATA, null) ?: return null
        return try {
            json.decodeFromString<UserDto>(userJson)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns true if a token is present.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrBlank()

    /**
     * Clears token and user data.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_USER_DATA)
            .apply()
    }
}
