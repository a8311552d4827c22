/*
 * Keeps one boolean in a private SharedPreferences file and exposes it as a Flow that emits the
 * current value, then every later change. setDarkMode writes the value, and any active collector
 * of isDarkModeFlow receives it through the change listener. No separate cache is kept;
 * SharedPreferences holds the value.
 */
package com.example.itmda.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Keeps the dark-mode choice in SharedPreferences, so it survives a restart.
 */
class ThemeManager(context: Context) {

    /**
     * Using applicationContext means this object never holds on to an Activity passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "itmda_theme_prefs"
        private const val KEY_DARK_MODE = "dark_mode"
    }

    /**
     * Emits the stored value, then the new value after each change. One instance is kept, so a
     * caller that asks again gets the same flow and does not restart its collection.
     */
    private val darkModeFlow: Flow<Boolean> = callbackFlow {
        // The flow holds this listener until it is closed; SharedPreferences itself keeps only a
        // weak reference.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_DARK_MODE) trySend(prefs.getBoolean(KEY_DARK_MODE, false))
        }
        // Registering before reading the first value means a change made in between still reaches
        // the collector.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // A missing key reads as false, so light mode is the default.
        send(prefs.getBoolean(KEY_DARK_MODE, false))
        // awaitClose keeps the producer suspended until collection is cancelled, then removes the
        // listener.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    fun isDarkModeFlow(): Flow<Boolean> = darkModeFlow

    /**
     * Nothing here actually suspends.
     */
    suspend fun setDarkMode(dark: Boolean) {
        // apply() updates the in-memory value and notifies listeners at once; the disk write
        // happens in the background.
        prefs.edit().putBoolean(KEY_DARK_MODE, dark).apply()
    }
}
