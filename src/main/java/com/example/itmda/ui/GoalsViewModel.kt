/*
 * Holds the daily goal in hours as Compose state, stored as a string in private shared preferences
 * and converted to seconds, using 3 hours if it won't parse.
 */
package com.example.itmda.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

class GoalsViewModel(application: Application) : AndroidViewModel(application) {
    private val sharedPrefs: SharedPreferences = application.getSharedPreferences("itmda_goals", Context.MODE_PRIVATE)
    
    // Default goal is 3 hours
    var dailyGoalHours by mutableStateOf(sharedPrefs.getString("daily_goal_hours", "3") ?: "3")
        private set

    fun updateDailyGoal(hours: String) {
        dailyGoalHours = hours
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        sharedPrefs.edit().putString("daily_goal_hours", hours).apply()
    }

    fun getGoalInSeconds(): Long {
        val hours = try {
            dailyGoalHours.toDouble()
        } catch (e: Exception) {
            3.0
        }
        // For example, "1.5" gives 5400 seconds.
        return (hours * 3600).toLong()
    }
}
