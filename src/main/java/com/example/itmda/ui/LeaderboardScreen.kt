/*
 * Shows two ranked lists from SocialViewModel under a tab row. The selected tab index picks
 * globalLeaderboard (0) or friendsLeaderboard (anything else), and the same LeaderboardRow draws
 * either list. Data is loaded through viewModel.refresh(), called once when the screen enters
 * composition and again from the Refresh button. isLoading and errorMessage drive a progress bar
 * and an error line above the list. Tab clicks only write selectedTab, so switching tabs fetches
 * nothing.
 */
package com.example.itmda.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.itmda.network.LeaderboardEntryDto

/**
 * The global and friends leaderboards, one per tab. The selected tab lives in the view model, so
 * it is kept when the user leaves the screen and comes back.
 */
@Composable
fun LeaderboardScreen(viewModel: SocialViewModel) {
    // A title's position here is the index stored in selectedTab, so this order must match the
    // selectedTab == 0 check that picks the global list.
    val tabs = listOf("Global", "Friends")

    // The view model first loaded when the activity started, possibly before anyone signed in.
    LaunchedEffect(Unit) { viewModel.refresh() }

    Column(modifier = Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = viewModel.selectedTab) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = viewModel.selectedTab == index,
                    onClick = { viewModel.selectedTab = index },
                    text = { Text(title) }
                )
            }
        }
        // weight(1f) gives this column the height left under the tab row. The LazyColumn's own
        // weight then takes what remains after the button and messages, so only the list scrolls.
        Column(modifier = Modifier.weight(1f).padding(16.dp)) {
            OutlinedButton(onClick = { viewModel.refresh() }) {
                Text("Refresh")
            }
            // isLoading covers the whole refresh, so one bar serves both tabs.
            if (viewModel.isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            }
            // Only a failed global leaderboard sets errorMessage; refresh clears it.
            viewModel.errorMessage?.let { message ->
                Text(
                    message,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }

            // Index 0 is the global list; any other index shows the friends list.
            val entries = if (viewModel.selectedTab == 0) viewModel.globalLeaderboard else viewModel.friendsLeaderboard
            // The empty message waits until loading ends, so a list that is still being fetched is
            // not announced as empty.
            if (entries.isEmpty() && !viewModel.isLoading) {
                Text("No one on this leaderboard yet.", modifier = Modifier.padding(vertical = 16.dp))
            }
            LazyColumn(modifier = Modifier.weight(1f)) {
                // No key is given, so items are identified by position and drawn in the view
                // model's order. The number shown comes from entry.rank, not from the list
                // position.
                items(entries) { entry -> LeaderboardRow(entry) }
            }
        }
    }
}

/** One ranked row; the signed-in user's row is highlighted and marked "(You)". */
@Composable
private fun LeaderboardRow(entry: LeaderboardEntryDto) {
    // displayName is used whenever it is not null, even if blank; username is the fallback only
    // for null.
    val name = entry.displayName ?: entry.username
    ListItem(
        leadingContent = { Text("#${entry.rank}", fontWeight = FontWeight.Bold) },
        headlineContent = { Text(if (entry.isCurrentUser) "$name (You)" else name) },
        trailingContent = { Text("${entry.score}") },
        colors = if (entry.isCurrentUser) {
            // primaryContainer sets the signed-in user's row apart; every other row keeps the
            // default container colour.
            ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            ListItemDefaults.colors()
        }
    )
}
