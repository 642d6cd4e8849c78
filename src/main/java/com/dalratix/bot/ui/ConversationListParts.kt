package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalratix.bot.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The pieces ConversationListContent, ConversationItem and ConversationMenu call.

/** Group title above its rows (Fixadas/Hoje/Ontem/Anteriores). */
@Composable
internal fun ConversationGroupHeader(title: String) =
    Text(title, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))

/** Shown when no conversation matches. */
@Composable
internal fun EmptyConversationList() =
    Text(LocalAppStrings.current.emptyConversations, style = MaterialTheme.typography.bodyMedium)

/** Each row is keyed by its conversation id. */
internal object ConversationKeyFn : (Conversation) -> Any {
    override fun invoke(conv: Conversation): Any = conv.id
}

// The composable pieces are functions that return lambdas: a class implementing a @Composable function type
// compiles, but the Compose compiler gives it no erased invoke bridge, so a caller would hit AbstractMethodError.
internal fun ConversationLabel(conv: Conversation): @Composable () -> Unit = {
    Text(conv.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Opens the conversation in the chat; drawerState.close() suspends, so it is launched in the scope. */
internal class ConversationClickAction(
    private val controller: ChatController,
    private val conv: Conversation,
    private val scope: CoroutineScope,
    private val screen: MutableState<Screen>,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        controller.selectConversation(conv.id)
        screen.value = Screen.CHAT
        scope.launch { drawerState.close() }
    }
}

internal class MenuOpenAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = ConversationListContent.setMenuExpanded(menuOpen, true)
}

internal class MenuDismissAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = ConversationListContent.setMenuExpanded(menuOpen, false)
}

// AppStrings has no label for the options button, so it is described in Portuguese like DrawerConversationRow's.
internal fun MenuIcon(strings: AppStrings): @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "Opções")
}

/** The row's actions; each closes the menu first. Export and delete only set the targets their dialogs read. */
internal fun MenuEntries(
    conversation: Conversation,
    controller: ChatController,
    menuOpen: MutableState<Boolean>,
    strings: AppStrings,
    exportTarget: MutableState<Conversation?>,
    context: Context,
    deleteTarget: MutableState<Conversation?>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(text = { Text(strings.exportTitle) }, onClick = { menuOpen.value = false; exportTarget.value = conversation })
    DropdownMenuItem(text = { Text("PDF") }, onClick = { menuOpen.value = false; exportConversationAsPdf(context, conversation, strings) })
    DropdownMenuItem(text = { Text(if (conversation.pinned) "Desafixar" else "Fixar") }, onClick = { menuOpen.value = false; controller.togglePin(conversation.id) })
    DropdownMenuItem(text = { Text(strings.deleteTitle) }, onClick = { menuOpen.value = false; deleteTarget.value = conversation })
}
