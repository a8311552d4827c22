/*
 * A friends screen driven by SocialViewModel state: pending requests, friends, two loading flags
 * and one-shot error and success messages. A text field feeds sendFriendRequest. Both lists render
 * in one LazyColumn, whose rows come from FriendRequestItemContent and FriendItemContent, each
 * given its list and the view model. The action flag reaches the row buttons through
 * LocalFriendActionsEnabled rather than through parameters. Messages drain into a snackbar and are
 * cleared once it closes.
 */
package com.example.itmda.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Whether the buttons of the friend rows may be pressed. FriendRequestItem and FriendItem are
 * built by FriendRequestItemContent and FriendItemContent, which pass no such flag, so the screen
 * provides it here: false while a friend action is running.
 */
internal val LocalFriendActionsEnabled = compositionLocalOf { true }

/**
 * Sending friend requests, answering the pending ones, and the friends list.
 */
@Composable
fun FriendsScreen(viewModel: SocialViewModel) {
    // Saveable, so a half-typed name survives rotation.
    var target by rememberSaveable { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }

    // The view model first loaded when the activity started, possibly before anyone signed in.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // Keyed on both messages, so a new message cancels the snackbar still showing and shows its
    // own. Both are cleared once the snackbar is gone; an error wins when both are set.
    LaunchedEffect(viewModel.errorMessage, viewModel.successMessage) {
        // For example, when a failed action leaves both messages set, only the error is shown, and
        // clearMessages then drops the success text unseen.
        val message = viewModel.errorMessage ?: viewModel.successMessage
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            // showSnackbar suspends until the snackbar closes. If either message changes first,
            // this effect is cancelled before reaching this line and the new one takes over.
            viewModel.clearMessages()
        }
    }

    // Only isActionLoading gates the friend actions; list loading (isLoading) leaves them enabled,
    // and Refresh is never disabled.
    val actionsEnabled = !viewModel.isActionLoading

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            OutlinedTextField(
                value = target,
                onValueChange = { target = it },
                label = { Text("Username or email") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The target is sent untrimmed, exactly as typed.
                Button(
                    onClick = {
                        // The field is cleared only when the request went through.
                        viewModel.sendFriendRequest(target) { ok -> if (ok) target = "" }
                    },
                    enabled = actionsEnabled
                ) {
                    Text("Send request")
                }
                OutlinedButton(onClick = { viewModel.refresh() }) {
                    Text("Refresh")
                }
            }
            Spacer(Modifier.height(8.dp))
            if (viewModel.isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            val requests = viewModel.pendingRequests
            val friends = viewModel.friends

            // The provider wraps the whole LazyColumn, so every row composed inside reads the
            // current flag.
            CompositionLocalProvider(LocalFriendActionsEnabled provides actionsEnabled) {
                // Both lists share this LazyColumn, so every key carries its list's prefix.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    item(key = "requests-heading") {
                        SectionHeading("Pending requests")
                    }
                    // The placeholder item exists only while the list is empty, so it never sits
                    // beside request rows.
                    if (requests.isEmpty()) {
                        item(key = "requests-empty") {
                            Text("No pending requests.")
                        }
                    }
                    // Request 5 and friend 5 become "request-5" and "friend-5", so ids shared
                    // across the two lists don't collide. The null content type puts every request
                    // row in one type.
                    items(
                        count = requests.size,
                        key = FriendRequestItemKey({ "request-${it.id}" }, requests),
                        contentType = FriendRequestItemContentType(FriendRequestNullContentType(), requests)
                    ) { index -> FriendRequestItemContent(requests, viewModel)(this, index) }

                    item(key = "friends-heading") {
                        SectionHeading("Friends")
                    }
                    if (friends.isEmpty()) {
                        item(key = "friends-empty") {
                            Text("No friends yet.")
                        }
                    }
                    // Same scheme as the requests; friend keys must stay unique by id within the
                    // list.
                    items(
                        count = friends.size,
                        key = FriendItemKey({ "friend-${it.id}" }, friends),
                        contentType = FriendItemContentType(FriendNullContentType(), friends)
                    ) { index -> FriendItemContent(friends, viewModel)(this, index) }
                }
            }
        }
        // Aligned inside the Box over the list, so the snackbar covers its bottom rather than
        // pushing it up.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * The top padding separates the friends section from the end of the requests list.
 */
@Composable
private fun SectionHeading(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
    )
}
