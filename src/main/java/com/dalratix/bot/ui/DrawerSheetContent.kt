package com.dalratix.bot.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
 * Returned as a ColumnScope lambda so the caller can place it directly inside a drawer sheet.
 */
internal fun drawerSheetContent(
    controller: ChatController, strings: AppStrings, scope: CoroutineScope,
    screen: MutableState<Screen>, drawerState: DrawerState, search: MutableState<String>,
    exportTarget: MutableState<Conversation?>, context: Context,
    deleteTarget: MutableState<Conversation?>,
    settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.logo_mark), "Logo do DalratixBot", Modifier.size(36.dp))
            Spacer(Modifier.width(10.dp))
            Text("DalratixBot", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.width(8.dp))
            BetaBadge()
        }
        Spacer(Modifier.height(10.dp))
        // drawerState.close() suspends, so it is launched in the scope rather than called from the
        // click handler.
        Button(onClick = {
            controller.newConversation(); screen.value = Screen.CHAT; scope.launch { drawerState.close() }
        }, modifier = Modifier.fillMaxWidth()) { Text(strings.newConversation) }

        // Delegates to the hoisted search state so the query survives closing and reopening the
        // drawer.
        var query by search
        OutlinedTextField(
            query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            label = { Text(strings.searchHistory) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )

        // A conversation matches on its title or on the text of any of its messages
        val matches = controller.conversations.filter {
            // An empty query matches every conversation, since contains("") is always true, so the
            // full list shows until the user types.
            it.title.contains(query, ignoreCase = true) ||
                it.messages.any { message -> message.text.contains(query, ignoreCase = true) }
        }
        val pinRevision = controller.pinRevision
        // Keyed on pinRevision as well as the matches, because toggling a pin may leave the
        // matched list equal, and without this key the cached grouping would keep its old order.
        val groups = remember(matches, strings, pinRevision) { groupConversations(matches, strings) }
        // weight(1f) gives the list only the leftover height, so the navigation items below stay
        // in view however many conversations there are.
        LazyColumn(Modifier.weight(1f).padding(top = 8.dp), content = conversationListContent(groups, matches, controller, scope, screen, drawerState, strings, exportTarget, context, deleteTarget))

        Divider()
        NavigationDrawerItem(
            { Text(strings.fileLibrary) },
            selected = screen.value == Screen.FILE_LIBRARY,
            onClick = { screen.value = Screen.FILE_LIBRARY; scope.launch { drawerState.close() } },
            icon = { Icon(Icons.Default.Folder, contentDescription = null) }
        )
        NavigationDrawerItem(
            { Text("Música") },
            selected = screen.value == Screen.MUSIC,
            onClick = { screen.value = Screen.MUSIC; scope.launch { drawerState.close() } },
            icon = { Icon(Icons.Default.MusicNote, contentDescription = null) }
        )
        NavigationDrawerItem(
            { Text(strings.voice) },
            selected = screen.value == Screen.VOICE,
            onClick = { screen.value = Screen.VOICE; scope.launch { drawerState.close() } },
            icon = { Icon(Icons.Default.Mic, contentDescription = null) }
        )
        // Settings opens as a separate activity through the launcher, so its result comes back to
        // whoever registered settingsLauncher, not here.
        NavigationDrawerItem(
            { Text(strings.settings) },
            selected = screen.value == Screen.SETTINGS,
            onClick = {
                screen.value = Screen.SETTINGS
                scope.launch { drawerState.close() }
                settingsLauncher.launch(Intent(context, SettingsActivity::class.java))
            },
            icon = { Icon(Icons.Default.Settings, contentDescription = null) }
        )
    }
}

/**
 * Builds the list content: a single empty-state line when nothing matches, then one header item
 * followed by its rows for each group.
 */
private fun conversationListContent(
    groups: List<Pair<String, List<Conversation>>>,
    matches: List<Conversation>, controller: ChatController, scope: CoroutineScope,
    screen: MutableState<Screen>, drawerState: DrawerState, strings: AppStrings,
    exportTarget: MutableState<Conversation?>, context: Context,
    deleteTarget: MutableState<Conversation?>
): LazyListScope.() -> Unit = {
    if (matches.isEmpty()) item { Text(strings.emptyConversations, style = MaterialTheme.typography.bodyMedium) }
    groups.forEach { (label, group) ->
        item { Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp)) }
        // The streaming indicator needs both checks, so only the conversation being streamed shows
        // it, not every row while any reply streams.
        items(group) { conversation ->
            DrawerConversationRow(conversation, conversation.id == controller.activeConversationId, controller.isStreaming && conversation.id == controller.streamingConversationId, controller.isPinned(conversation.id), {
                controller.selectConversation(conversation.id); screen.value = Screen.CHAT; scope.launch { drawerState.close() }
            }, { exportTarget.value = conversation }, { exportConversationAsPdf(context, conversation, strings) }, { controller.renameConversation(conversation.id, it) }, { deleteTarget.value = conversation }, { controller.togglePinned(conversation.id) })
        }
    }
}
