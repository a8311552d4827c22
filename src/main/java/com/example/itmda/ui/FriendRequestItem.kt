/*
 * Draws one pending request as a card with the sender's name and @username, plus Accept and
 * Decline buttons. Both callbacks go straight to the buttons. The enabled flag is read once from
 * LocalFriendActionsEnabled and shared by both buttons, so a running friend action locks them
 * together.
 */
package com.example.itmda.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.itmda.network.FriendRequestDto

/**
 * One incoming friend request: who sent it, with buttons to accept or decline it.
 * The buttons are disabled while LocalFriendActionsEnabled is false.
 */
@Composable
fun FriendRequestItem(request: FriendRequestDto, onAccept: () -> Unit, onReject: () -> Unit) {
    val enabled = LocalFriendActionsEnabled.current
    // Only the sender's displayName and username are read. The username stands in when there is no
    // display name, for example "sam" over "@sam".
    val sender = request.user
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(sender.displayName ?: sender.username, style = MaterialTheme.typography.titleMedium)
                Text("@${sender.username}", style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = onAccept, enabled = enabled) {
                Text("Accept")
            }
            OutlinedButton(onClick = onReject, enabled = enabled) {
                Text("Decline")
            }
        }
    }
}
