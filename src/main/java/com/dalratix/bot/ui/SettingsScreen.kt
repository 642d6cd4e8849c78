/*
 * Renders the app's settings UI with Jetpack Compose and turns user actions into writes on the
 * AppStore held by the ChatController. SettingsScreen creates the screen-level state holders and
 * activity-result launchers, then passes them into item composables inside one LazyColumn, so
 * those pieces read and change the same state. Google authorization results for Gmail and YouTube
 * come back through StartIntentSenderForResult launchers and go to saveGmailToken or
 * saveYoutubeToken. Those helpers store the access token and its expiry first, then confirm the
 * connection on an IO coroutine. BackgroundVoiceControls keeps the stored wake name and background
 * flag in step with starting and stopping WakeWordService.
 */
package com.dalratix.bot.ui

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.LlmProvider
import com.dalratix.bot.data.SavedVoice
import com.dalratix.bot.domain.CalendarRepository
import com.dalratix.bot.domain.DateTimeTools
import com.dalratix.bot.voice.WakeWordService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared section heading with the primary color and extra top padding, so each settings group
 * starts visibly apart from the one above it.
 */
@Composable
fun SectionTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 22.dp, bottom = 8.dp))
}

/**
 * Lets the user set a wake name and switch background listening on or off. The local enabled
 * state, store.backgroundVoiceEnabled and the running WakeWordService are kept in step: every path
 * that turns one on or off also updates the other two.
 */
@Composable
fun BackgroundVoiceControls(controller: ChatController) {
    val context = LocalContext.current
    val store = controller.store
    // Local copies seeded once from the store. Typing changes only wakeName until a button, the
    // switch or the permission callback writes the trimmed value back.
    var wakeName by remember { mutableStateOf(store.wakeName) }
    var enabled by remember { mutableStateOf(store.backgroundVoiceEnabled) }
    // Runs after the permission prompt started by the switch. Only RECORD_AUDIO decides the
    // outcome; a missing entry counts as denied. A refused POST_NOTIFICATIONS still lets the
    // service start.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val granted = (grants[Manifest.permission.RECORD_AUDIO] ?: false)
        // On grant, this repeats the switch's direct-start path, so both routes leave the store,
        // the switch and the service in the same state.
        if (granted) {
            store.wakeName = wakeName.trim()
            store.backgroundVoiceEnabled = true
            enabled = true
            WakeWordService.start(context)
            Toast.makeText(context, "Segundo plano ligado: diga “${store.wakeName}” para conversar", Toast.LENGTH_LONG).show()
        } else {
            // On denial, both the switch and the stored flag are forced off, so a stale true
            // cannot survive a refused prompt.
            enabled = false
            store.backgroundVoiceEnabled = false
            Toast.makeText(context, "Permita o microfone para usar a voz em segundo plano", Toast.LENGTH_LONG).show()
        }
    }

    Text(
        "Escolha primeiro o nome de chamada. Com o segundo plano ligado, diga esse nome: ele responde “Olá, esquitini! Como posso ajudar?” e já abre o microfone para sua pergunta. Depois de responder, ele ouve a próxima pergunta sem precisar repetir o nome.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    OutlinedTextField(
        wakeName,
        { wakeName = it },
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        label = { Text("Nome de chamada da voz em segundo plano") },
        placeholder = { Text("Ex.: esquitini") },
        singleLine = true
    )
    FieldGuideText(FieldGuides.wakeName)
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Saves the name without touching the enabled flag. A blank or whitespace-only name is
        // rejected before anything is stored.
        Button(onClick = {
            if (wakeName.isBlank()) {
                Toast.makeText(context, "Escolha um nome de chamada primeiro", Toast.LENGTH_SHORT).show()
                return@Button
            }
            store.wakeName = wakeName.trim()
            wakeName = store.wakeName
            if (enabled) {
                // Only a running service is restarted, by stopping and then starting it after the
                // new name is stored. When background listening is off, the name is only saved.
                WakeWordService.stop(context)
                WakeWordService.start(context)
            }
            Toast.makeText(context, "Nome de chamada salvo: ${store.wakeName}", Toast.LENGTH_SHORT).show()
        }) { Text("Definir nome de chamada") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Segundo plano", fontWeight = FontWeight.SemiBold)
            // checked is bound to enabled, so returning early without changing enabled leaves the
            // switch where it was.
            Switch(checked = enabled, onCheckedChange = { next ->
                if (next) {
                    // Checks the text in the field, not the stored name. A name that was typed but
                    // not saved is accepted here and then saved below.
                    if (wakeName.isBlank()) {
                        Toast.makeText(context, "Escolha e salve um nome de chamada primeiro", Toast.LENGTH_LONG).show()
                        return@Switch
                    }
                    // If the permission is already granted, the service starts at once. Otherwise
                    // the prompt is shown and the launcher callback finishes the work, so nothing
                    // is stored on this path.
                    val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    if (hasPermission) {
                        store.wakeName = wakeName.trim()
                        store.backgroundVoiceEnabled = true
                        enabled = true
                        WakeWordService.start(context)
                        Toast.makeText(context, "Segundo plano ligado: diga “${store.wakeName}” para conversar", Toast.LENGTH_LONG).show()
                    } else {
                        permLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS))
                    }
                } else {
                    // Turning off needs no permission check. The flag is cleared and the service
                    // is stopped every time.
                    enabled = false
                    store.backgroundVoiceEnabled = false
                    WakeWordService.stop(context)
                    Toast.makeText(context, "Voz em segundo plano desligada", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
    Text(
        "Enquanto estiver ligado, aparece uma notificação permanente e o microfone fica ouvindo o nome escolhido — isso usa mais bateria. Diga “parar” ou “encerrar conversa” para voltar a esperar o nome, ou desligue aqui / na notificação.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Root settings composable. It owns the state shared by the item composables below and the two
 * dialogs drawn after the list. Callbacks for theme, language, logout, voice screen, account
 * switch and data changes are passed through to the pieces that use them.
 */
@Composable
fun SettingsScreen(
    controller: ChatController,
    darkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    languageTag: String,
    onLanguageChange: (String) -> Unit,
    onLogout: () -> Unit,
    onOpenVoice: () -> Unit,
    onSwitchAccount: () -> Unit = {},
    onDataChanged: () -> Unit = {}
) {
    val store = controller.store
    val ctx = LocalContext.current
    val strings = LocalAppStrings.current
    // Picker visibility and search text drive the language dialog at the end. The option list is
    // built once per composition lifetime.
    val showLanguagePicker = remember { mutableStateOf(false) }
    var languageSearch by remember { mutableStateOf("") }
    val allLanguages = remember { AppLanguages.options() }
    // Recomputed only when the search text changes, so each keystroke filters the full list again
    // with AppLanguages.matches.
    val filteredLanguages = remember(languageSearch, allLanguages) {
        allLanguages.filter { AppLanguages.matches(it, languageSearch) }
    }
    // Null when languageTag matches no option's tag. Consumers receive the nullable value.
    val currentLanguage = remember(languageTag, allLanguages) {
        allLanguages.firstOrNull { it.tag == languageTag }
    }
    val scope = rememberCoroutineScope()

    val displayName = remember { mutableStateOf(store.displayName) }
    val mode = remember { mutableStateOf(store.usageMode) }
    val showPlans = remember { mutableStateOf(false) }
    // Plan selection state, kept at this level so SettingsScreenItem can read and change it across
    // recompositions.
    val selectedPlan = remember { mutableStateOf(0) }
    val planConfirmed = remember { mutableStateOf(false) }
    val supportPresetText = remember { mutableStateOf("") }
    val supportPresetKey = remember { mutableStateOf(0) }

    val provider = remember { mutableStateOf(store.llmProvider) }
    // Keyed on provider.value, so picking another provider creates fresh state loaded with that
    // provider's stored key and model instead of keeping the previous text.
    val apiKey = remember(provider.value) { mutableStateOf(store.apiKey(provider.value)) }
    // provider.value must be the name of an LlmProvider constant, because valueOf throws
    // otherwise. The provider's defaultModel is passed as the fallback.
    val model = remember(provider.value) { mutableStateOf(store.model(provider.value, LlmProvider.valueOf(provider.value).defaultModel)) }
    val voiceProvider = remember { mutableStateOf(store.voiceProvider) }
    val voiceKey = remember(voiceProvider.value) { mutableStateOf(store.voiceApiKey(voiceProvider.value)) }
    // Loaded once. The voice rows and new-voice section receive this holder, and the list below is
    // built from its current value.
    val savedVoices = remember { mutableStateOf<MutableList<SavedVoice>>(store.loadVoices()) }
    val newVoiceName = remember { mutableStateOf("") }
    val newVoiceId = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<SavedVoice?>(null) }

    val locationOn = remember { mutableStateOf(store.locationEnabled) }
    val locationText = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val instaTokenInput = remember { mutableStateOf("") }
    // Initial Instagram message, based only on whether a token is stored.
    val igStatus = remember {
        mutableStateOf(
            if (store.instagramToken.isBlank()) "Instagram não conectado."
            else "✓ Instagram conectado (token salvo). Pergunte no chat: \"como está meu Instagram?\""
        )
    }

    // Visibilidade das chaves/tokens
    val showSecrets = remember { mutableStateOf(false) }
    // Two-step reveal: setting showSecretsConfirm opens the dialog below, and only its confirm
    // button sets showSecrets.
    val showSecretsConfirm = remember { mutableStateOf(false) }
    val updateStatus = remember { mutableStateOf("") }
    // Three states from the stored token and expiry. For example, with expiry at T+3,300,000 ms, a
    // check at T+1,000 ms shows connected and a check at T+4,000,000 ms shows expired.
    val youtubeStatus = remember {
        mutableStateOf(
            when {
                store.youtubeAccessToken.isBlank() -> "YouTube não conectado."
                System.currentTimeMillis() < store.youtubeTokenExpiresAt -> {
                    "✓ YouTube conectado. Pergunte no chat: \"como está meu canal no YouTube?\""
                }
                else -> "Autorização do YouTube expirada. Toque em Conectar YouTube para renovar."
            }
        )
    }
    // Launcher whose result callback does nothing. It is handed to SettingsScreenItemContent.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    val clipboard = LocalClipboardManager.current
    // The field prefers the app-password email and falls back to the OAuth-connected address when
    // that is blank.
    val gmailEmail = remember { mutableStateOf(store.gmailImapEmail.ifBlank { store.gmailConnectedEmail }) }
    val gmailImapEmail = remember { mutableStateOf(store.gmailImapEmail) }
    val gmailAppPassword = remember { mutableStateOf("") }
    // The app-password login is checked first. Stored IMAP email and password win even when an
    // OAuth token exists or has expired.
    val gmailStatus = remember {
        mutableStateOf(
            when {
                store.gmailImapEmail.isNotBlank() && store.gmailAppPassword.isNotBlank() -> {
                    "✓ Gmail conectado por senha de app: ${store.gmailImapEmail}"
                }
                store.gmailConnectedEmail.isBlank() -> "Gmail não conectado."
                System.currentTimeMillis() < store.gmailTokenExpiresAt -> {
                    "Gmail conectado: ${store.gmailConnectedEmail}"
                }
                else -> "Gmail conectado anteriormente (${store.gmailConnectedEmail}), mas a autorização expirou. Toque em Conectar Gmail para renovar."
            }
        )
    }
    // Initial calendar text needs both read and write permission. Having only one counts as not
    // allowed.
    val calendarStatus = remember {
        mutableStateOf(
            if (CalendarRepository.hasReadPermission(ctx) && CalendarRepository.hasWritePermission(ctx)) "Calendário permitido: o DalratixBot pode ler e criar eventos."
            else "Calendário ainda não permitido."
        )
    }
    // Same rule after the prompt: both grants must be exactly true. A missing entry counts as
    // refused.
    val calendarPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val readGranted = grants[Manifest.permission.READ_CALENDAR] == true
        val writeGranted = grants[Manifest.permission.WRITE_CALENDAR] == true
        calendarStatus.value = if (readGranted && writeGranted) "✓ Calendário permitido: o DalratixBot pode ler e criar eventos." else "Permissão do calendário não concedida. Toque em Permitir calendário e aceite, ou libere nas permissões do Android."
    }
    // Seeded with the current date/time text, with "**" markers removed for plain display.
    val weatherStatus = remember { mutableStateOf(DateTimeTools.nowText(store).replace("**", "")) }
    // Either fine or coarse location is enough to report success.
    val locationPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val fine = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarse = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        weatherStatus.value = if (fine || coarse) "Localização permitida. Toque em Atualizar clima." else "Permissão de localização não concedida. Você ainda pode perguntar o clima de uma cidade no chat."
    }
    val gmailScopes = remember { listOf(Scope("https://www.googleapis.com/auth/gmail.modify"), Scope("https://www.googleapis.com/auth/userinfo.email")) }
    // Reads the authorization result from the returned intent. Any failure, including
    // cancellation, leaves the token untouched and only updates gmailStatus.
    val gmailAuthLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { resultData ->
        try {
            // getAuthorizationResultFromIntent throws ApiException when authorization was
            // cancelled or refused. Its status code goes into the message.
            val result = com.google.android.gms.auth.api.identity.Identity.getAuthorizationClient(ctx).getAuthorizationResultFromIntent(resultData.data)
            saveGmailToken(store = store, scope = scope, setStatus = { gmailStatus.value = it }, setEmail = { gmailEmail.value = it }, token = result.accessToken)
        } catch (e: ApiException) {
            gmailStatus.value = " Autorização do Gmail cancelada ou recusada (${e.statusCode}). Confira o projeto no Google Cloud: Gmail API ativada, cliente OAuth Android com pacote com.dalratix.bot e o SHA-1 abaixo, e seu e-mail como usuário de teste."
        } catch (e: Exception) {
            gmailStatus.value = " Não consegui concluir a autorização do Gmail: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    val youtubeScopes = remember {
        listOf(
            Scope("https://www.googleapis.com/auth/youtube.readonly"),
            Scope("https://www.googleapis.com/auth/yt-analytics.readonly")
        )
    }
    // Same flow as the Gmail launcher, but the token goes to saveYoutubeToken, which has no email
    // callback.
    val youtubeAuthLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { resultData ->
        try {
            val result = com.google.android.gms.auth.api.identity.Identity.getAuthorizationClient(ctx)
                .getAuthorizationResultFromIntent(resultData.data)
            saveYoutubeToken(store, scope, { youtubeStatus.value = it }, result.accessToken)
        } catch (e: ApiException) {
            youtubeStatus.value = " Autorização do YouTube cancelada ou recusada (${e.statusCode}). Confira o projeto no Google Cloud: YouTube Data API v3 ativada, cliente OAuth Android com pacote com.dalratix.bot e o SHA-1 da seção do Gmail, e seu e-mail como usuário de teste."
        } catch (e: Exception) {
            youtubeStatus.value = " Não consegui concluir a autorização do YouTube: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    // One scrolling list in a fixed order: general settings, voice settings, one row per saved
    // voice, the new-voice form, memories, then the closing section.
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        item {
            // SettingsScreenItem returns a value that is invoked with the item's scope. It
            // receives the shared state holders directly, so edits made there show up in this
            // screen's state.
            SettingsScreenItem(strings, languageTag, store, onSwitchAccount, model, apiKey, onLogout,
                scope, status, displayName, ctx, showLanguagePicker, allLanguages, currentLanguage,
                gmailStatus, gmailScopes, gmailAuthLauncher, gmailEmail, clipboard, gmailImapEmail,
                gmailAppPassword, calendarStatus, calendarPermLauncher, weatherStatus, locationPermLauncher,
                locationOn, igStatus, instaTokenInput, youtubeStatus, youtubeScopes, youtubeAuthLauncher,
                mode, showPlans, selectedPlan, planConfirmed, supportPresetText, supportPresetKey,
                provider, showSecrets, showSecretsConfirm)(this)
        }
        item {
            VoiceSettingsItem(strings, onOpenVoice, controller, mode, voiceKey, voiceProvider,
                showSecrets, showSecretsConfirm, savedVoices, store, ctx)
        }
        // Reads the current list once per composition of the list content. The row count and the
        // indexed lookup both use this same snapshot.
        val voices = savedVoices.value
        items(voices.size) { i ->
            VoiceItem(voices[i], store, ctx, voiceProvider, editing, newVoiceName, newVoiceId, savedVoices)
        }
        item {
            NewVoiceSection(strings, newVoiceName, newVoiceId, voiceProvider, ctx, store, editing,
                savedVoices, darkTheme, onThemeChange)
        }
        // Shows a single placeholder row when nothing is stored. Otherwise it shows one MemoryItem
        // per memory.
        if (controller.memories.isEmpty()) {
            item { Text(" Nada salvo ainda. Converse com o bot para ele aprender fatos que você queira guardar.", fontWeight = FontWeight.SemiBold) }
        } else {
            // Copied to a List so the count and the indexed lookups use one fixed sequence.
            val memoryList = controller.memories.toList()
            items(memoryList.size) { i -> MemoryItem(memoryList[i], controller) }
        }
        item {
            with(SettingsScreenItemContent(strings, ctx, controller, onDataChanged, launcher, locationOn, store,
                locationText, scope, updateStatus, supportPresetKey, supportPresetText)) { Content() }
        }
    }

    // Drawn outside the LazyColumn, so the confirmation appears whatever the scroll position.
    // Dismissing or cancelling leaves showSecrets unchanged.
    if (showSecretsConfirm.value) {
        AlertDialog(
            onDismissRequest = { showSecretsConfirm.value = false },
            title = { Text("Mostrar chaves?") },
            text = { Text("As chaves de API e tokens salvos ficarão visíveis na tela.") },
            confirmButton = { Button(onClick = { showSecrets.value = true; showSecretsConfirm.value = false }) { Text("Mostrar") } },
            dismissButton = { TextButton(onClick = { showSecretsConfirm.value = false }) { Text("Cancelar") } },
        )
    }


    // Search field and filtered list share languageSearch, so typing narrows the rows through
    // filteredLanguages.
    if (showLanguagePicker.value) {
        AlertDialog(
            onDismissRequest = { showLanguagePicker.value = false },
            title = { Text(strings.chooseLanguage) },
            text = {
                Column {
                    OutlinedTextField(
                        value = languageSearch,
                        onValueChange = { languageSearch = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(strings.chooseLanguage) },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Height is bounded between 300dp and 560dp so a long or empty result list
                    // does not resize the dialog beyond those limits.
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(min = 300.dp, max = 560.dp)) {
                        items(filteredLanguages.size) { i ->
                            val option = filteredLanguages[i]
                            // LanguageRow gets a setter for picker visibility, so a row can close
                            // the dialog after a choice.
                            LanguageRow(option, languageTag, onLanguageChange, ctx) { showLanguagePicker.value = it }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showLanguagePicker.value = false }) { Text(strings.chooseLanguage) } },
        )
    }

}

// Salva o token do Gmail obtido pelo cliente OAuth Android nativo.
internal fun saveGmailToken(store: AppStore, scope: kotlinx.coroutines.CoroutineScope, setStatus: (String) -> Unit, setEmail: (String) -> Unit, token: String?) {
    // A null or blank token stops here with a retry message. Nothing is written to the store.
    if (token.isNullOrBlank()) { setStatus("O Google não devolveu um token de acesso. Tente conectar de novo."); return }
    // The token and its expiry are written before the profile fetch because FetchGmailProfile is
    // given only the store. If the fetch later fails, the token stays saved.
    store.gmailAccessToken = token
    // Expiry is 55 × 60 × 1000 = 3,300,000 ms after now. The Gmail status logic in SettingsScreen
    // compares the current time against this value.
    store.gmailTokenExpiresAt = System.currentTimeMillis() + (55 * 60 * 1000)
    setStatus("Conectando ao Gmail...")
    // Runs in the caller's scope. Only the profile fetch moves to Dispatchers.IO, and execution
    // resumes in the caller's context before the status setters run.
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { FetchGmailProfile(store)(this) }
            val email = profile.optString("emailAddress")
            // An empty or missing emailAddress leaves gmailConnectedEmail and the email field
            // unchanged, and the success text then omits the address.
            if (email.isNotBlank()) { store.gmailConnectedEmail = email; setEmail(email) }
            setStatus("✓ Gmail conectado${if (email.isNotBlank()) ": $email" else ""}. Agora peça no chat: \"mostre meus e-mails não lidos\" ou \"resuma minha caixa de entrada\".")
        } catch (e: Exception) { setStatus(" ${e.message ?: "Não consegui confirmar a conexão com o Gmail."}") }
    }
}

/**
 * Stores a YouTube access token and then fetches a channel summary to show as status. It follows
 * the same order as saveGmailToken, but has no email to save.
 */
internal fun saveYoutubeToken(
    store: AppStore,
    scope: kotlinx.coroutines.CoroutineScope,
    setStatus: (String) -> Unit,
    token: String?
) {
    if (token.isNullOrBlank()) {
        setStatus("O Google não devolveu um token de acesso. Tente conectar de novo.")
        return
    }
    // Written before the fetch, so FetchYouTubeSummary, which receives only the store, can use the
    // new token. The 3,300,000 ms expiry drives youtubeStatus the next time it is initialized.
    store.youtubeAccessToken = token
    store.youtubeTokenExpiresAt = System.currentTimeMillis() + 55 * 60 * 1000
    setStatus("Consultando seu canal...")
    scope.launch {
        try {
            val summary = withContext(Dispatchers.IO) { FetchYouTubeSummary(store)(this) }
            // The summary is shown as plain text, with "**" markers removed, below the connected
            // line.
            setStatus("✓ YouTube conectado.\n" + summary.replace("**", ""))
        } catch (e: Exception) {
            // A failed fetch only changes the status. The token and expiry written above stay in
            // the store.
            setStatus(" ${e.message ?: "Não consegui confirmar a conexão com o YouTube."}")
        }
    }
}
