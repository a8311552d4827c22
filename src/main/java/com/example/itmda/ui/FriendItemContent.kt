/*
 * Renders one friend row for a lazy list, wiring its remove action to the SocialViewModel by that
 * friend's id.
 */
package com.example.itmda.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.itmda.network.UserDto

class FriendItemContent(
    private val items: List<UserDto>,
    private val socialViewModel: SocialViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items.
        val item = items[index]
        FriendItem(
            friend = item,
            onRemove = { socialViewModel.removeFriend(item.id) }
        )
    }
}
