/*
 * Shows per-app foreground time from ScreenTimeViewModel, or a prompt to grant usage access when
 * the view model reports no permission. The composable holds no state of its own. It reads the
 * range, the show-all flag, the refresh flag and the usage list from the view model, and sends
 * back only events: a range chip, the switch and Refresh. Each resume runs the permission check
 * and load again. That is how coming back from the settings page turns the prompt into the list.
 */
package com.example.itmda

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.itmda.ui.ScreenTimeViewModel
import com.example.itmda.ui.TimeRange
import com.example.itmda.ui.formatDuration

/**
 * Per-app screen time read from the system's usage statistics, for the chosen [TimeRange].
 * Without usage access, the screen only explains why it is needed and links to its settings page.
 */
@Composable
fun ScreenTimeTrackingScreen() {
    // Requested inside the NavHost destination, so this view model belongs to the screen's back
    // stack entry, not to the activity.
    val viewModel: ScreenTimeViewModel = viewModel()
    val context = LocalContext.current

    // Usage access is granted or revoked in system settings, outside the app, so the permission
    // is read again, and the data reloaded, every time the screen comes back to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.checkPermissionAndLoadData()
    }

    // The early return leaves everything below uncomposed. The resume effect is registered before
    // it, so the effect still fires while the prompt is showing and can bring in the list once
    // access is granted.
    if (!viewModel.hasPermission) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Usage access needed", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                "Screen time is read from Android's usage statistics, which the app can only see " +
                    "once you allow it usage access in Settings.",
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            // Opens the system list of apps with usage access; leaving it resumes this screen,
            // which triggers the check above.
            Button(onClick = { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }) {
                Text("Grant usage access")
            }
        }
        return
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per TimeRange entry, in declaration order. A chip is highlighted when its
            // entry equals selectedRange, so at most one is selected at a time.
            TimeRange.entries.forEach { range ->
                FilterChip(
                    selected = viewModel.selectedRange == range,
                    onClick = { viewModel.updateRange(range) },
                    label = { Text(range.label) }
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Show all apps", modifier = Modifier.weight(1f))
            // The switch passes its new checked value; which apps count as "all" is decided by the
            // view model.
            Switch(
                checked = viewModel.showAllApps,
                onCheckedChange = { viewModel.toggleShowAllApps(it) }
            )
        }
        OutlinedButton(onClick = { viewModel.refresh() }) {
            Text("Refresh")
        }
        Spacer(Modifier.height(8.dp))
        // The bar appears only while a refresh runs and sits above the list, so rows already
        // loaded stay visible beneath it.
        if (viewModel.isRefreshing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        val usage = viewModel.usageInfoList
        // While the first load runs the list is still empty, so the empty line waits for it.
        if (usage.isEmpty() && !viewModel.isRefreshing) {
            Text(
                "No app usage was recorded for this range.",
                modifier = Modifier.padding(vertical = 16.dp)
            )
        }
        // The view model already sorts the list, most used first; it is shown in that order.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Package names are the row keys, so each package may appear only once, as LazyColumn
            // rejects duplicate keys. The foreground time is divided by 1000 into the seconds
            // formatDuration takes, as with the focus seconds on the goals screen. Integer
            // division drops the rest, so 125999 becomes 125.
            items(usage, key = { it.packageName }) { info ->
                ListItem(
                    headlineContent = { Text(info.appName) },
                    trailingContent = { Text(formatDuration(info.totalTimeInForeground / 1000)) }
                )
            }
        }
    }
}
