/*
 * Builds the navigation drawer as Compose UI: a logo header, a new-conversation button, a history
 * search field, the filtered and grouped conversation list, and one item for each other screen.
 * DrawerSheetContent filters ChatController's conversations by the hoisted query, groups the
 * matches with groupConversations, and passes both to conversationListContent, which returns the
 * LazyColumn's builder lambda. Row actions call back into ChatController or the caller's
 * callbacks. Every navigation action except Settings sets the screen and then launches
 * drawerState.close() on scope, because closing is a suspend call and cannot run inside a click
 * handler.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalratix.bot.R
import com.dalratix.bot.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The drawer sheet's content: new chat, search, the grouped history and the screens.
 */
@Composable
internal fun DrawerSheetContent(
    controller: ChatController, strings: AppStrings, scope: CoroutineScope,
    screen: Screen, onSetScreen: (Screen) -> Unit, drawerState: DrawerState, search: String,
    onSearchChange: (String) -> Unit, onExport: (Conversation) -> Unit, context: Context,
    onDelete: (Conversation) -> Unit,
    onOpenSettings: () -> Unit
) {
    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.logo_mark), "Logo do DalratixBot", Modifier.size(36.dp))
            Spacer(Modifier.width(10.dp))
            Text("DalratixBot", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(8.dp))
            BetaBadge()
        }
        Spacer(Modifier.height(10.dp))
        // The conversation is created before switching to Screen.CHAT, and the drawer is closed
        // last in a launched coroutine, so the click returns without waiting for the close
        // animation.
        Button(onClick = {
            controller.newConversation(); onSetScreen(Screen.CHAT); scope.launch { drawerState.close() }
        }, modifier = Modifier.fillMaxWidth()) { Text(strings.newConversation) }

        // The query is hoisted to DalratixApp, so it survives closing and reopening the drawer.
        val query = search
        OutlinedTextField(
            query, onSearchChange, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            label = { Text(strings.searchHistory) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )

        // A conversation matches on its title or on the text of any of its messages
        val matches = controller.conversations.filter {
            // An empty query matches everything, because contains("") is true for any string; a
            // query of "bot" matches a title "DalratixBot" regardless of case.
            it.title.contains(query, ignoreCase = true) ||
                it.messages.any { message -> message.text.contains(query, ignoreCase = true) }
        }
        // Reading pinRevision here makes it a remember key, so a pin toggle regroups the list even
        // when matches compares equal to the previous list.
        val pinRevision = controller.pinRevision
        // Grouping reruns only when matches, strings or pinRevision differ from the previous
        // composition; otherwise the cached groups are reused.
        val groups = remember(matches, strings, pinRevision) { groupConversations(matches, strings) }
        // weight(1f) gives the list only the height left after the fixed header, button, field and
        // navigation items are measured, keeping the divider and screen items visible below it.
        LazyColumn(Modifier.weight(1f).padding(top = 8.dp), content = conversationListContent(groups, matches, controller, scope, onSetScreen, drawerState, strings, onExport, context, onDelete))

        Divider()
        // Each drawer item is highlighted only while its own screen is the current one.
        NavigationDrawerItem(
            { Text(strings.fileLibrary) },
            selected = screen == Screen.FILE_LIBRARY,
            onClick = { onSetScreen(Screen.FILE_LIBRARY); scope.launch { drawerState.close() } },
            icon = { Icon(Icons.Default.Folder, contentDescription = null) }
        )
        NavigationDrawerItem(
            { Text("Música") },
            selected = screen == Screen.MUSIC,
            onClick = { onSetScreen(Screen.MUSIC); scope.launch { drawerState.close() } },
            icon = { Icon(Icons.Default.MusicNote, contentDescription = null) }
        )
        // Voice follows the same pattern as the items above: set the screen, then close the drawer
        // asynchronously.
        NavigationDrawerItem(
            { Text(strings.voice) },
            selected = screen == Screen.VOICE,
            onClick = { onSetScreen(Screen.VOICE); scope.launch { drawerState.close() } },
            icon = { Icon(Icons.Default.Mic, contentDescription = null) }
        )
        // Settings open through DalratixApp's device-credential gate, which sets the screen.
        NavigationDrawerItem(
            { Text(strings.settings) },
            selected = screen == Screen.SETTINGS,
            onClick = {
                scope.launch { drawerState.close() }
                onOpenSettings()
            },
            icon = { Icon(Icons.Default.Settings, contentDescription = null) }
        )
    }
}

/**
 * Returns a LazyListScope builder instead of emitting items, so it runs when the LazyColumn
 * composes. When nothing matches, a single empty-history message is shown; otherwise each group
 * emits a label header item followed by one row per conversation.
 */
private fun conversationListContent(
    groups: List<Pair<String, List<Conversation>>>,
    matches: List<Conversation>, controller: ChatController, scope: CoroutineScope,
    onSetScreen: (Screen) -> Unit, drawerState: DrawerState, strings: AppStrings,
    onExport: (Conversation) -> Unit, context: Context,
    onDelete: (Conversation) -> Unit
): LazyListScope.() -> Unit = {
    if (matches.isEmpty()) item { Text(strings.emptyConversations, style = MaterialTheme.typography.bodyMedium) }
    groups.forEach { (label, group) ->
        item { Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp)) }
        // A row shows streaming only while the controller is generating and its id equals
        // streamingConversationId, so during generation at most that one row is marked. The
        // trailing lambdas are, in order: open, export, PDF export, rename, delete and pin toggle.
        items(group) { conversation ->
            DrawerConversationRow(conversation, conversation.id == controller.currentId, controller.isGenerating && conversation.id == controller.streamingConversationId, conversation.pinned, {
                // The conversation is selected before the chat screen is shown, so the chat opens
                // on this conversation, and the drawer then closes in the background.
                controller.selectConversation(conversation.id); onSetScreen(Screen.CHAT); scope.launch { drawerState.close() }
            }, { onExport(conversation) }, { exportConversationAsPdf(context, conversation, strings) }, { controller.renameConversation(conversation.id, it) }, { onDelete(conversation) }, { controller.togglePin(conversation.id) })
        }
    }
}
