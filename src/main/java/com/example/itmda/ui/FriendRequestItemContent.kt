/*
 * Renders the friend request at a list index as a FriendRequestItem, routing accept and reject to
 * the SocialViewModel with that request's id.
 */
package com.example.itmda.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.itmda.network.FriendRequestDto

class FriendRequestItemContent(
    private val items: List<FriendRequestDto>,
    private val socialViewModel: SocialViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, else this throws.
        val item = items[index]
        FriendRequestItem(
            request = item,
            onAccept = { socialViewModel.acceptRequest(item.id) },
            onReject = { socialViewModel.rejectRequest(item.id) }
        )
    }
}
