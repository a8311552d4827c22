/*
 * Renders the home dashboard from values read off ScoreViewModel: a headline card with the score
 * and multiplier, two label-and-value stat cards, and a spinner row while a sync runs. The raw
 * numbers become display text through formatMultiplier and formatDuration, which turn a Double and
 * a second count into fixed formats. The whole column scrolls, so every card stays reachable on a
 * short screen.
 */
package com.example.itmda.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The home dashboard: live score, multiplier and today's totals from [scoreViewModel].
 */
@Composable
fun HomeContentOnly(scoreViewModel: ScoreViewModel) {
    // verticalScroll comes before padding, so the 16 dp padding belongs to the scrolled content
    // and scrolls with it rather than framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Score", style = MaterialTheme.typography.titleMedium)
                // The score is shown exactly as its toString gives it, with no grouping
                // separators, so 12345 reads "12345".
                Text(
                    scoreViewModel.score.toString(),
                    style = MaterialTheme.typography.displayMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                // formatMultiplier always gives two decimals, so 2.0 reads "Multiplier x2.00", the
                // exact text ScoreJobsTest looks for.
                Text(
                    "Multiplier ${formatMultiplier(scoreViewModel.multiplier)}",
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

        // Seconds go through formatDuration, so 125 seconds read "2m 5s" and an hour or more adds
        // an "h" part.
        StatCard("Focus time today", formatDuration(scoreViewModel.todayFocusSeconds))
        // Minutes are shown as the raw whole number with a " min" suffix and no conversion to
        // hours.
        StatCard("Social media today", "${scoreViewModel.socialMediaMinutesToday} min")

        // The row is composed only while isSyncing is true and takes no space otherwise.
        if (scoreViewModel.isSyncing) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("Syncing…", modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/**
 * One full-width card with the label at the left edge and the value at the right, pushed apart by
 * SpaceBetween.
 */
@Composable
private fun StatCard(label: String, value: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(value, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/** 1.5 gives "x1.50". */
internal fun formatMultiplier(multiplier: Double): String =
    String.format(Locale.US, "x%.2f", multiplier)

/** 3725 seconds give "1h 2m 5s"; hours are left out while zero. */
internal fun formatDuration(totalSeconds: Long): String {
    // Integer division truncates each part. For 3725: 3725 / 3600 = 1 hour, 3725 % 3600 = 125 and
    // 125 / 60 = 2 minutes, and 3725 % 60 = 5 seconds. A negative total such as -125 gives 0
    // hours, -2 minutes and -5 seconds.
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // Nothing is zero-padded, so 65 seconds give "1m 5s" and 0 gives "0m 0s"; 3600 gives "1h 0m
    // 0s".
    return if (hours > 0) "${hours}h ${minutes}m ${seconds}s" else "${minutes}m ${seconds}s"
}
