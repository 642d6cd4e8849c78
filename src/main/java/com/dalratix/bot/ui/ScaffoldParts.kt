/*
 * Builds the app shell's top bar and the body for whichever Screen is current. Both functions get
 * the screen from the caller and request changes through onSetScreen, so the caller owns the
 * screen state. On the chat, the bar offers pin and Settings; on every other screen it offers a
 * way back to the chat. The body applies the given padding and passes the controller and the
 * matching callbacks to one screen at a time.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Top bar: the drawer button, the screen's title, and on the chat the pin and Settings. */
@Composable
fun ScaffoldTopBar(
    strings: AppStrings,
    screen: Screen,
    onSetScreen: (Screen) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    controller: ChatController,
    context: Context,
    onOpenSettings: () -> Unit,
) {
    // The title is a plain field: reading the message count recomposes the bar when a message
    // (and with it a new title) arrives.
    val messageCount = controller.current?.messages?.size
    // The when is used as a value, so it must name every Screen entry. A new entry needs a title
    // here and a branch in ScaffoldContent.
    val title = when (screen) {
        // With no current conversation, or one whose title is null, the bar shows "DalratixBot".
        Screen.CHAT -> controller.current?.title ?: "DalratixBot"
        Screen.VOICE -> strings.voiceConversation
        Screen.SETTINGS -> strings.settings
        Screen.FILE_LIBRARY -> strings.fileLibrary
        // This title is a fixed literal, so unlike the others it does not come from strings.
        Screen.MUSIC -> "Música"
        Screen.CAPABILITIES -> strings.capabilities
    }
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = { scope.launch { drawerState.open() } }) { Icon(Icons.Default.Menu, strings.historyTitle) }
        },
        actions = {
            if (screen == Screen.CHAT) {
                val conv = controller.current
                // Reading pinRevision recomposes the icon after each toggle.
                val pinRevision = controller.pinRevision
                // A null conversation counts as unpinned, so the outlined pin shows.
                val pinned = conv?.pinned == true
                // With no current conversation, the tap returns before togglePin, so nothing
                // changes and no toast appears.
                IconButton(onClick = {
                    conv ?: return@IconButton
                    controller.togglePin(conv.id)
                    Toast.makeText(context, if (conv.pinned) "Conversa fixada" else "Conversa desafixada", Toast.LENGTH_SHORT).show()
                }) { Icon(if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin, if (pinned) "Desafixar" else "Fixar") }
                IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, strings.settings) }
            } else {
                // On every screen other than the chat, the action slot holds only this button back
                // to CHAT.
                IconButton(onClick = { onSetScreen(Screen.CHAT) }) { Text("Chat") }
            }
        },
    )
}

/** The body of the current screen. */
@Composable
fun ScaffoldContent(
    padding: PaddingValues,
    controller: ChatController,
    onPickFile: () -> Unit,
    onPickImage: () -> Unit,
    onPasteImage: () -> Unit,
    onRecordAudio: () -> Unit,
    onCamera: () -> Unit,
    pendingAttachmentName: String?,
    pendingAttachmentPath: String?,
    onClearPendingAttachment: () -> Unit,
    darkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    languageTag: String,
    onLanguageChange: (String) -> Unit,
    onLogout: () -> Unit,
    onSwitchAccount: () -> Unit,
    onDataChanged: () -> Unit,
    screen: Screen,
    onSetScreen: (Screen) -> Unit,
) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        when (screen) {
            // Only the chat receives the attachment callbacks and the pending attachment. Its
            // capabilities callback switches to CAPABILITIES.
            Screen.CHAT -> ChatScreen(
                controller, { onSetScreen(Screen.CAPABILITIES) }, onPickFile, onPickImage, onPasteImage, onRecordAudio, onCamera,
                pendingAttachmentName, pendingAttachmentPath, onClearPendingAttachment,
            )
            Screen.VOICE -> VoiceScreen(controller)
            // Settings reaches the voice screen through onOpenVoice, which also goes through
            // onSetScreen.
            Screen.SETTINGS -> SettingsScreen(
                controller, darkTheme, onThemeChange, languageTag, onLanguageChange, onLogout,
                onOpenVoice = { onSetScreen(Screen.VOICE) }, onSwitchAccount = onSwitchAccount, onDataChanged = onDataChanged,
            )
            Screen.FILE_LIBRARY -> FileLibraryScreen(controller)
            Screen.MUSIC -> MusicFinderScreen(controller)
            // CapabilitiesScreen gets no callbacks, so leaving it depends on the top bar's Chat
            // button.
            Screen.CAPABILITIES -> CapabilitiesScreen()
        }
    }
}
