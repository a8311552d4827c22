/*
 * Two cards in one scrolling column. The first shows the daily focus goal from a GoalsViewModel
 * obtained here, with progress computed from the focus seconds of the ScoreViewModel passed in.
 * The second is a minutes form feeding that ScoreViewModel's social-media time and multiplier.
 * Each text field edits a local saveable draft, seeded once from its view model. The Save buttons
 * send the draft, and the labels show the saved values.
 */
package com.example.itmda.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The daily focus goal and today's progress towards it, plus the manual entry of today's
 * social-media minutes, which sets the score multiplier.
 */
@Composable
fun GoalsScreen(scoreViewModel: ScoreViewModel) {
    val goalsViewModel: GoalsViewModel = viewModel()

    // Seeded only on first composition; later changes to dailyGoalHours do not overwrite what is
    // in the field.
    var goalText by rememberSaveable { mutableStateOf(goalsViewModel.dailyGoalHours) }
    // Also seeded once, so if socialMediaMinutesToday changes after the first composition, the
    // field keeps the earlier number.
    var minutesText by rememberSaveable { mutableStateOf(scoreViewModel.socialMediaMinutesToday.toString()) }

    val goalSeconds = goalsViewModel.getGoalInSeconds()
    val focusSeconds = scoreViewModel.todayFocusSeconds
    // With a 3-hour goal of 10800 s, 5400 s of focus gives 0.5. 14400 s gives 1.33, clamped to 1.
    // A goal of 0 or less gives 0 and never divides.
    val progress = if (goalSeconds > 0) (focusSeconds.toFloat() / goalSeconds).coerceIn(0f, 1f) else 0f

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Daily focus goal: ${goalsViewModel.dailyGoalHours} h", style = MaterialTheme.typography.titleMedium)
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth()
                )
                // The percentage is truncated: 0.666 shows as 66%, and anything over the goal
                // shows 100%.
                Text("${formatDuration(focusSeconds)} of ${formatDuration(goalSeconds)} (${(progress * 100).toInt()}%)")
                OutlinedTextField(
                    value = goalText,
                    onValueChange = { goalText = it },
                    label = { Text("Daily goal (hours)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth()
                )
                // Text that is no number is kept as typed and counts as the 3-hour default.
                Button(onClick = { goalsViewModel.updateDailyGoal(goalText.trim()) }) { Text("Save goal") }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Social media today", style = MaterialTheme.typography.titleMedium)
                // This shows the saved value, not the draft, so an unsaved edit shows as a
                // difference from the field.
                Text("Saved: ${scoreViewModel.socialMediaMinutesToday} min")
                OutlinedTextField(
                    value = minutesText,
                    onValueChange = { minutesText = it },
                    label = { Text("Minutes") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
                // Saving is allowed only when the trimmed text is a whole number of zero or more.
                // Blank, "abc" and "-5" all fall to -1 or below and disable the button, while " 45
                // " is saved as 45.
                Button(
                    onClick = { minutesText.trim().toLongOrNull()?.let { scoreViewModel.updateSocialMediaScreenTime(it) } },
                    enabled = (minutesText.trim().toLongOrNull() ?: -1L) >= 0L
                ) { Text("Save minutes") }
                // Less social media gives a higher multiplier; it updates as soon as minutes are saved.
                Text(
                    "Multiplier: ${formatMultiplier(scoreViewModel.multiplier)}",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
