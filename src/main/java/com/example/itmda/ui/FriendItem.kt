/*
 * Draws one friend as a card: the name, the @username and the score, beside a Remove button. The
 * click goes straight to onRemove. Whether the button is enabled comes from
 * LocalFriendActionsEnabled, which FriendsScreen sets to false while a friend action runs.
 */
package com.example.itmda.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.itmda.network.UserDto

/**
 * One friend: name, @username and score, with a button to remove them.
 * The button is disabled while LocalFriendActionsEnabled is false.
 */
@Composable
fun FriendItem(friend: UserDto, onRemove: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // With no display name the username is used, so such a friend shows the username
                // twice, the second time with @.
                Text(friend.displayName ?: friend.username, style = MaterialTheme.typography.titleMedium)
                Text("@${friend.username}", style = MaterialTheme.typography.bodySmall)
                Text("Score: ${friend.score}", style = MaterialTheme.typography.bodyMedium)
            }
            OutlinedButton(onClick = onRemove, enabled = LocalFriendActionsEnabled.current) {
                Text("Remove")
            }
        }
    }
}
