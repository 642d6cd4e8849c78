/*
 * Draws a row's overflow button and the dropdown it opens, both driven by the one menuOpen flag
 * the row owns. The button's click action and the dropdown's dismiss action are built from that
 * flag. The entries receive the flag too, along with the export and delete targets.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalratix.bot.data.Conversation

internal class ConversationMenu(
    private val menuOpen: MutableState<Boolean>,
    private val strings: AppStrings,
    private val conversation: Conversation,
    private val controller: ChatController,
    private val exportTarget: MutableState<Conversation?>,
    private val context: Context,
    private val deleteTarget: MutableState<Conversation?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box {
            IconButton(
                onClick = remember { MenuOpenAction(menuOpen) },
                content = MenuIcon(strings),
            )
            DropdownMenu(
                expanded = ConversationListContent.menuExpanded(menuOpen),
                onDismissRequest = remember { MenuDismissAction(menuOpen) },
                content = MenuEntries(
                    conversation,
                    controller,
                    menuOpen,
                    strings,
                    exportTarget,
                    context,
                    deleteTarget,
                ),
            )
        }
    }
}
