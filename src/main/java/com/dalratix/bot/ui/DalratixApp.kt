/*
 * Builds the app's root Compose shell and groups conversations by day for the drawer. DalratixApp
 * owns the current screen plus the update, delete and export dialog targets as local state, and
 * passes setters down to the drawer, the top bar and the body so they can navigate or open
 * dialogs. Opening Settings from the drawer or the top bar goes through goToSettings, which asks
 * for the device credential first when the device is secured. A one-time check on the IO
 * dispatcher may fill availableUpdate, and each non-null target shows its AlertDialog after the
 * drawer. groupConversations sorts conversations newest first and splits them into pinned, today,
 * yesterday and earlier sections.
 */
package com.dalratix.bot.ui

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalratix.bot.data.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "Beta" pill badge. */
@Composable
fun BetaBadge() {
  // RoundedCornerShape(50) is a percentage of the shorter side, so the ends are fully round and
  // form a pill at any text width.
  Surface(
    shape = RoundedCornerShape(50),
    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f),
    contentColor = MaterialTheme.colorScheme.primary,
  ) {
    Text(
      "Beta",
      style = MaterialTheme.typography.labelSmall,
      fontWeight = FontWeight.SemiBold,
      modifier = Modifier.padding(horizontal = 7.dp, vertical = 1.dp),
    )
  }
}

/**
 * Root shell: a ModalNavigationDrawer around a Scaffold whose body follows the current screen.
 */
@Composable
fun DalratixApp(
  controller: ChatController,
  darkTheme: Boolean,
  onThemeChange: (Boolean) -> Unit,
  languageTag: String,
  onLanguageChange: (String) -> Unit,
  onLogout: () -> Unit,
  onSwitchAccount: () -> Unit = {},
  onDataChanged: () -> Unit = {},
  onPickFile: () -> Unit,
  onPickImage: () -> Unit,
  onPasteImage: () -> Unit,
  onRecordAudio: () -> Unit,
  onCamera: () -> Unit,
  pendingAttachmentName: String?,
  pendingAttachmentPath: String? = null,
  onClearPendingAttachment: () -> Unit,
  openVoiceSignal: Int,
) {
  val context = LocalContext.current
  val strings = LocalAppStrings.current
  // Plain remember keeps this only while the composition lives, so a recreated activity starts
  // again on CHAT.
  var screen by remember { mutableStateOf(Screen.CHAT) }

  // A positive voice signal opens straight into the voice screen.
  LaunchedEffect(openVoiceSignal) {
    // The effect is keyed on the signal value, so it runs again only when the value changes;
    // sending the same number twice does not navigate a second time, and zero or negative never
    // does.
    if (openVoiceSignal > 0) screen = Screen.VOICE
  }

  // Back on the chat screen, pick up any pending music result.
  LaunchedEffect(screen) {
    // This runs on first composition too, because the initial screen is CHAT, and again on every
    // return to CHAT from another screen.
    if (screen == Screen.CHAT) controller.consumePendingMusicResult()
  }

  // Holds the deferred navigation: fires only when the keyguard gate returns RESULT_OK.
  val settingsLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
      androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
  ) { res ->
    if (res.resultCode == android.app.Activity.RESULT_OK) screen = Screen.SETTINGS
    else android.widget.Toast.makeText(context, "Configurações bloqueadas — confirme o PIN ou a digital do celular", android.widget.Toast.LENGTH_SHORT).show()
  }

  // The API keys live in Settings: prove it's really the owner (device credential — fingerprint,
  // PIN, pattern or password) before opening. If the keyguard gate doesn't complete, we don't open.
  fun goToSettings() {
    // The safe cast yields null instead of throwing if the service is missing, and that case skips
    // straight to opening Settings.
    val km = context.getSystemService(android.content.Context.KEYGUARD_SERVICE) as? android.app.KeyguardManager
    if (km != null && km.isDeviceSecure) {
      val intent = km.createConfirmDeviceCredentialIntent(
          "Desbloquear as Configurações",
          "Suas chaves de API ficam guardadas lá. Confirme o PIN, o padrão, a senha ou a digital do celular.",
      )
      if (intent != null) {
        // The early return happens only after a successful launch, so the result callback above
        // decides. If launch throws, the exception is swallowed and control falls through to the
        // direct open below.
        try { settingsLauncher.launch(intent); return } catch (_: Exception) {}
      }
    }
    screen = Screen.SETTINGS // no device lock or no confirm screen — open directly
  }

  val drawerState = rememberDrawerState(DrawerValue.Closed)
  val scope = rememberCoroutineScope()
  var search by remember { mutableStateOf("") }
  // A non-null value here is what shows the delete dialog, and clearing it to null hides it again;
  // exportTarget below works the same way for the export dialog.
  var deleteTarget by remember { mutableStateOf<Conversation?>(null) }
  var availableUpdate by remember { mutableStateOf<com.dalratix.bot.domain.UpdateInfo?>(null) }
  // Look for a newer version once, unless the user dismissed that version.
  LaunchedEffect(Unit) {
    // Keyed on Unit, so this runs once per entry into composition. A null result leaves
    // availableUpdate unset and no dialog appears.
    val info = withContext(Dispatchers.IO) { com.dalratix.bot.domain.UpdateChecker.checkForUpdate(context) }
    // Comparing against the dismissed code hides only that exact version; a later release with a
    // different code shows the dialog again.
    if (info != null &&
      info.latestVersionCode != com.dalratix.bot.domain.UpdateChecker.dismissedVersionCode(context)
    ) {
      availableUpdate = info
    }
  }
  var exportTarget by remember { mutableStateOf<Conversation?>(null) }

  // Screen changes from the drawer, the top bar and the body all arrive through onSetScreen
  // lambdas that write the single screen variable owned here.
  ModalNavigationDrawer(
    drawerState = drawerState,
    drawerContent = {
      ModalDrawerSheet {
        DrawerSheetContent(
          controller = controller,
          strings = strings,
          scope = scope,
          screen = screen,
          onSetScreen = { screen = it },
          drawerState = drawerState,
          search = search,
          onSearchChange = { search = it },
          onExport = { exportTarget = it },
          context = context,
          onDelete = { deleteTarget = it },
          onOpenSettings = { goToSettings() },
        )
      }
    },
  ) {
    Scaffold(
      topBar = {
        ScaffoldTopBar(
          strings = strings,
          screen = screen,
          onSetScreen = { screen = it },
          scope = scope,
          drawerState = drawerState,
          controller = controller,
          context = context,
          onOpenSettings = { goToSettings() },
        )
      },
    ) { padding ->
      ScaffoldContent(
        padding = padding,
        controller = controller,
        onPickFile = onPickFile,
        onPickImage = onPickImage,
        onPasteImage = onPasteImage,
        onRecordAudio = onRecordAudio,
        onCamera = onCamera,
        pendingAttachmentName = pendingAttachmentName,
        pendingAttachmentPath = pendingAttachmentPath,
        onClearPendingAttachment = onClearPendingAttachment,
        darkTheme = darkTheme,
        onThemeChange = onThemeChange,
        languageTag = languageTag,
        onLanguageChange = onLanguageChange,
        onLogout = onLogout,
        onSwitchAccount = onSwitchAccount,
        onDataChanged = onDataChanged,
        screen = screen,
        onSetScreen = { screen = it },
      )
    }
  }

  // The update dialog is drawn first, so if the delete or export dialog is open at the same time,
  // it is composed above it.
  availableUpdate?.let { info ->
    AlertDialog(
      onDismissRequest = { availableUpdate = null },
      title = { Text("Atualização disponível") },
      text = {
        Text(
          "Existe uma versão mais atualizada do DalratixBot (${info.latestVersion}). " +
            "Atualize pelo site oficial para ter as novidades e correções." +
            if (info.notes.isNotBlank()) "\n\n${info.notes}" else "",
        )
      },
      confirmButton = {
        Button(onClick = {
          val uri = info.downloadUrl.ifBlank { com.dalratix.bot.domain.UpdateChecker.RELEASES_URL }
          runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets the view intent start from whatever context this is.
            // runCatching swallows a failure such as no app able to open the link, and the dialog
            // closes either way.
            context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          }
          availableUpdate = null
        }) { Text("Atualizar") }
      },
      dismissButton = {
        Row {
          // This only clears local state, so the next time DalratixApp enters composition the
          // check runs again and can show the same version.
          TextButton(onClick = { availableUpdate = null }) { Text("Depois") }
          // This stores the version code that the check above compares against, so this version
          // stays hidden for as long as that stored value is kept.
          TextButton(onClick = {
            com.dalratix.bot.domain.UpdateChecker.dismiss(context, info.latestVersionCode)
            availableUpdate = null
          }) { Text("Não lembrar") }
        }
      },
    )
  }

  // "Delete this conversation?" confirm.
  deleteTarget?.let { conv ->
    AlertDialog(
      onDismissRequest = { deleteTarget = null },
      title = { Text("${strings.deleteTitle}?") },
      text = {
        Text(
          "\"${conv.title}\" será apagada e as memórias criadas nela também serão removidas. " +
            "Isso não pode ser desfeito."
        )
      },
      confirmButton = {
        Button(onClick = {
          controller.deleteConversation(conv.id)
          if (controller.currentId == conv.id) controller.newConversation()
          deleteTarget = null
        }) { Text(strings.deleteTitle) }
      },
      dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text(strings.cancel) } },
    )
  }

  // Export: choose the format for the conversation.
  exportTarget?.let { conv ->
    AlertDialog(
      onDismissRequest = { exportTarget = null },
      confirmButton = {},
      dismissButton = { TextButton(onClick = { exportTarget = null }) { Text(strings.cancel) } },
      title = { Text(strings.exportTitle) },
      text = {
        Column {
          Text("Choose the export format. DalratixBot will export the whole conversation in that format.")
          // confirmButton is empty, so picking one of these four buttons is the only way to
          // export. Each one exports the whole conversation in its format and closes the dialog.
          listOf("txt", "md", "json", "csv").forEach { format ->
            TextButton(onClick = {
              controller.exportConversationTo(context, conv, format)
              exportTarget = null
            }) { Text("DalratixBot • ${format.uppercase()}") }
          }
        }
      },
    )
  }
}

/**
 * Returns section labels paired with their conversations, with empty sections omitted; an empty
 * list gives an empty result.
 */
fun groupConversations(list: List<Conversation>, strings: AppStrings): List<Pair<String, List<Conversation>>> {
  val cal = java.util.Calendar.getInstance()
  // It works on a clone, so the calendar passed in keeps its time of day.
  fun startOfDay(c: java.util.Calendar) = (c.clone() as java.util.Calendar).apply {
    set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
    set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
  }.timeInMillis
  val today = startOfDay(cal)
  // Calendar.add rolls across month and year boundaries, so on January 1 this gives December 31 of
  // the previous year.
  val yesterdayCal = (cal.clone() as java.util.Calendar).apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }
  val yesterday = startOfDay(yesterdayCal)
  // Each filter below keeps this newest-first order inside its section.
  val sorted = list.sortedByDescending { it.updatedAt }
  val groups = mutableListOf<Pair<String, List<Conversation>>>()
  // Pinned conversations go only into this section and are excluded from the day sections, so each
  // conversation appears exactly once.
  val pinned = sorted.filter { it.pinned }
  if (pinned.isNotEmpty()) groups += "Fixadas" to pinned
  val rest = sorted.filter { !it.pinned }
  val gToday = rest.filter { it.updatedAt >= today }
  // Example: today starts at midnight T. A conversation updated at T minus one hour satisfies both
  // bounds and lands here. One updated at T minus 25 hours is below yesterday and goes to earlier.
  val gYesterday = rest.filter { it.updatedAt < today && it.updatedAt >= yesterday }
  val gOlder = rest.filter { it.updatedAt < yesterday }
  // Timestamps later than now still pass the today test, so they are listed under today.
  if (gToday.isNotEmpty()) groups += strings.today to gToday
  if (gYesterday.isNotEmpty()) groups += strings.yesterday to gYesterday
  if (gOlder.isNotEmpty()) groups += strings.earlier to gOlder
  return groups
}
