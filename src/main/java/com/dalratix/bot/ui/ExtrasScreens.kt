/*
 * Provides four Compose screens: a static list of app capabilities, a voice conversation screen, a
 * music-finder setup screen and a library of generated files. VoiceScreen runs a small state
 * machine in VoiceUiState. The system speech recognizer's result moves it from LISTENING to
 * PROCESSING, and two MutableState holders are handed to SpeechReplyAction and VoiceGreetingAction
 * so those coroutines can update the screen later. MusicFinderScreen keeps the AudD token and the
 * enabled flag in AppStore, asks for microphone permission only when needed, and both of its start
 * paths go through startFinder. FileLibraryScreen filters controller.generated on every
 * recomposition and hands each row's open, share and delete actions to helpers.
 */
package com.dalratix.bot.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.GeneratedItem
import com.dalratix.bot.voice.MusicFinderService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

// Capacidades: veja tudo o que o DalratixBot faz.
val CapabilitiesList = listOf(
    "Conversar por texto" to "Chat estilo ChatGPT/Gemini/Claude, com respostas em streaming, Markdown, blocos de código com copiar, regenerar e interromper.",
    "Conversar por voz" to "Dentro do app, toque na bola roxa e pergunte. Em segundo plano, escolha um nome de chamada: diga o nome, ele responde “Olá, Fulano! Como posso ajudar?” e já ouve sua pergunta — e a próxima, sem repetir o nome.",
    "Áudio no chat vira texto" to "Grave um áudio dentro da conversa: ele é transcrito para texto e o DalratixBot responde em texto na conversa.",
    "Raciocínio multi-LLM" to "Escolha Muse, Claude, Gemini, Groq ou ChatGPT nas Configurações e use sua própria chave de API. Troque quando quiser.",
    "Encontrar músicas" to "No menu lateral, perto das bibliotecas: ative, saia do app e deixe a música tocar perto do celular. Ele capta pelo microfone em segundo plano, identifica (com seu token do AudD) e deixa no chat o nome, o artista e o link do YouTube.",
    "Instagram e YouTube" to "Conecte seu Instagram profissional (token da Meta) e seu canal do YouTube (autorização do Google) nas Configurações e pergunte no chat pelos posts, vídeos e engajamento.",
    "Memória persistente" to "O DalratixBot lembra de fatos entre conversas — exceto das conversas apagadas. Veja e limpe memórias nas Configurações.",
    "Nome de tratamento" to "Defina como o DalratixBot deve te chamar; é usado no chat e na saudação de voz.",
    "Vozes ElevenLabs / Cartesia" to "Salve até 10 vozes com nome e ID, escolha a ativa e use nas respostas faladas.",
    "Modo Programação / Criar" to "Códigos em várias linguagens, scripts, automações, planilhas e documentos — com arquivos gerados salvos.",
    "Importar e colar" to "Anexe arquivos e imagens do aparelho, tire foto ou cole imagens da área de transferência no chat.",
    "Biblioteca de Arquivos" to "Códigos, planilhas, documentos e exportações gerados, com abrir, baixar/compartilhar e excluir.",
    "Gmail" to "Com sua autorização do Google, leia, pesquise e resuma e-mails e prepare respostas — o envio só acontece após sua confirmação no chat.",
    "Calendário" to "Com sua permissão, consulte sua agenda de hoje, amanhã ou da semana e crie eventos por texto ou voz dentro do app.",
    "Horário e clima atual" to "Pergunte que horas são ou o clima agora; com localização permitida, ele usa onde você está, ou informe a cidade.",
    "Localização" to "Com sua permissão, o DalratixBot pode usar sua localização quando necessário.",
    "Atualizações pelo site oficial" to "O DalratixBot é distribuído pelo site oficial, não pela Play Store. Ao abrir, ele verifica se existe uma versão mais nova e avisa para você atualizar pelo site; também dá para verificar manualmente nas Configurações.",
    "Fixar conversas" to "Fixe uma conversa no menu do histórico (ou pelo ícone de alfinete no topo do chat) e ela fica sempre no topo da lista.",
    "Ajuda, feedback e denúncia" to "Nas Configurações: peça ajuda (a IA responde agora, para dificuldades), envie um bug/feedback para o desenvolvedor ou faça uma denúncia — também pelo ícone de bandeira em qualquer mensagem.",
    "Segurança e privacidade" to "Chaves de API cifradas no aparelho, Configurações protegidas pelo bloqueio do celular, backup cifrado com senha para levar suas configurações a outro celular/web e opção de apagar seus dados.",
    "Sua conta, suas configurações" to "Entre de novo com a mesma conta e suas APIs e configurações voltam já preenchidas. Para outro celular, exporte o backup cifrado com senha em Segurança e privacidade e importe lá."
)

/**
 * Builds one scrolling list with a header item, then one card per CapabilitiesList entry in list
 * order, then a trailing 8 dp spacer so the last card does not sit flush against the bottom edge.
 */
@Composable
fun CapabilitiesScreen() {
    val strings = LocalAppStrings.current
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        item { CapabilitiesHeader(strings) }
        // The items are not given keys, so each card is identified by its position. Reordering
        // CapabilitiesList simply re-renders the cards in the new order.
        items(CapabilitiesList) { capability -> CapabilityItem(capability) }
        item { Spacer(Modifier.height(8.dp)) }
    }
}

/**
 * The title comes from the localized AppStrings, but the card texts are the fixed Portuguese pairs
 * from CapabilitiesList, so only the header follows the app language.
 */
@Composable
private fun CapabilitiesHeader(strings: AppStrings) {
    Text(strings.whatCanDo, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(bottom = 12.dp))
}

/**
 * The pair's first value is rendered as the bold title and the second as the smaller, muted
 * description underneath.
 */
@Composable
private fun CapabilityItem(capability: Pair<String, String>) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(capability.first, fontWeight = FontWeight.SemiBold)
            Text(capability.second, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The screen cycles through the states like this. Tapping the orb or "Falar agora" sets LISTENING
 * and opens the recognizer. A non-blank result sets PROCESSING and starts SpeechReplyAction. A
 * cancel or an empty result returns to IDLE. "Ouvir resposta" sets SPEAKING, and the stop button
 * forces IDLE. The same uiState also sets the animation speed and the status line.
 */
@Composable
fun VoiceScreen(controller: ChatController) {
    val context = LocalContext.current
    val store = controller.store
    val strings = LocalAppStrings.current
    // The state is kept both as a holder object and as a delegated var over that same holder. The
    // var is used for reads and writes inside this composable, and the holder is what gets passed
    // to the action classes. They can then write to the state after this lambda has returned, and
    // the screen recomposes when they do. Plain remember keeps the value across recompositions but
    // not across activity recreation.
    val uiStateHolder = remember { mutableStateOf(VoiceUiState.IDLE) }
    var uiState by uiStateHolder
    val lastHeardHolder = remember { mutableStateOf("") }
    var lastHeard by lastHeardHolder

    // This callback runs when the recognizer activity returns. Any result code other than
    // RESULT_OK (for example, the user backing out) drops straight back to IDLE, so the orb never
    // stays stuck in LISTENING.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // The recognizer can return several candidate transcripts, and only the first is used.
            // If the intent data is null or the list is empty, orEmpty turns the value into "",
            // and the blank check below then sends the screen to IDLE.
            val heard = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
            if (heard.isNotBlank()) {
                lastHeard = heard
                // PROCESSING is set before the coroutine is launched so the orb switches to its
                // fastest pulse straight away, even before SpeechReplyAction does any work.
                uiState = VoiceUiState.PROCESSING
                // Launched on the controller's scope. The two states let the handler move the
                // screen to its next state and replace the shown transcript.
                controller.scope.launch { SpeechReplyAction(heard, controller, uiStateHolder, lastHeardHolder).run() }
            } else uiState = VoiceUiState.IDLE
        } else uiState = VoiceUiState.IDLE
    }

    // LISTENING is set before launching so that, if launch throws, the catch can undo it to IDLE.
    // The trailing Unit fixes the lambda's type as () -> Unit, which lets it be passed directly as
    // an onClick handler.
    val listen = {
        uiState = VoiceUiState.LISTENING
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // The recognition language comes from the app's own language setting through
            // AppLanguages.speechTag, not from the device locale.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, AppLanguages.speechTag(store.appLanguage))
            putExtra(RecognizerIntent.EXTRA_PROMPT, strings.voiceConversation)
        }
        try { speechLauncher.launch(intent) } catch (_: Exception) {
            uiState = VoiceUiState.IDLE
            Toast.makeText(context, "Reconhecimento de voz indisponível neste aparelho", Toast.LENGTH_SHORT).show()
        }
        Unit
    }

    val transition = rememberInfiniteTransition(label = "breath")
    // Each value is the duration in milliseconds of one half of a breath. Because the repeat mode
    // is Reverse, a full in-and-out cycle takes twice as long. For example, IDLE takes 2200 ms out
    // and 2200 ms back, 4.4 s in total, while PROCESSING takes only 1 s, so the orb visibly speeds
    // up as work starts.
    val speed = when (uiState) { VoiceUiState.LISTENING -> 1100; VoiceUiState.SPEAKING -> 700; VoiceUiState.PROCESSING -> 500; else -> 2200 }
    // The orb swings between 86% and 112% of its size. At 170 dp that is roughly 146 dp to 190 dp.
    val scale by transition.animateFloat(0.86f, 1.12f, infiniteRepeatable(tween(speed, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "scale")
    // The halo scales from 1.0 to 1.45 on the same timing. Its 200 dp circle therefore reaches
    // about 290 dp at its peak.
    val halo by transition.animateFloat(1f, 1.45f, infiniteRepeatable(tween(speed, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "halo")

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(strings.voiceConversation, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            when (uiState) {
                VoiceUiState.LISTENING -> "Ouvindo… fale sua pergunta"
                VoiceUiState.SPEAKING -> "Falando…"
                VoiceUiState.PROCESSING -> "Processando…"
                else -> "Toque na bola ou no microfone para falar"
            },
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(30.dp))

        // The halo and the orb are stacked in one centred Box, so the translucent halo breathes
        // behind the tappable orb.
        Box(modifier = Modifier.size(260.dp), contentAlignment = Alignment.Center) {
            // scale is applied before clip, so the circular clip and the gradient grow and shrink
            // together with the halo.
            Box(
                modifier = Modifier.size(200.dp).scale(halo).clip(CircleShape).background(
                    Brush.radialGradient(listOf(Color(0xFF7C3AED).copy(alpha = 0.35f), Color.Transparent))
                )
            )
            // The orb is clickable and triggers the same listen lambda as the "Falar agora"
            // button, so either one starts recognition.
            Box(
                modifier = Modifier.size(170.dp).scale(scale).clip(CircleShape).background(
                    Brush.radialGradient(listOf(Color(0xFF3B1470), Color(0xFF1B102E), Color(0xFF120A1E)))
                ).clickable { listen() },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Default.Mic, "Falar", Modifier.size(44.dp), tint = Color(0xFFA855F7)) }
        }

        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = listen) { Icon(Icons.Default.Mic, null); Text(" Falar agora") }
            // SPEAKING is set before the coroutine starts. VoiceGreetingAction gets the state so it
            // can move it on once speech ends.
            OutlinedButton(onClick = { uiState = VoiceUiState.SPEAKING; controller.scope.launch { VoiceGreetingAction(controller, store, strings, uiStateHolder).run() } }) { Text("Ouvir resposta") }
            // This stops any ongoing speech through the controller and then forces IDLE right
            // away, whatever state the screen was in.
            OutlinedButton(onClick = { controller.stopSpeaking(); uiState = VoiceUiState.IDLE }) { Icon(Icons.Default.Stop, null); Text(" " + strings.stop) }
        }

        Spacer(Modifier.height(18.dp))
        Text(
            "Aqui dentro: toque em \"Falar agora\", pergunte, e ele responde em voz alta. Abaixo, escolha o nome de chamada para conversar em segundo plano.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The extra note is shown only when the stored usage mode is exactly the string "server".
        // Any other value hides it.
        if (store.usageMode == "server") {
            Text(
                "No modo servidor, a conversa por voz usa o reconhecimento e a voz do seu próprio aparelho; nos planos Plus, a voz premium é ativada neste aparelho, com limite mensal de voz.",
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Controles da voz em segundo plano.
        Card(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Column(modifier = Modifier.padding(14.dp), horizontalAlignment = Alignment.Start) {
                Text("Voz em segundo plano", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // The background voice settings are delegated to BackgroundVoiceControls, which
                // receives the whole controller.
                BackgroundVoiceControls(controller)
            }
        }

        // Shows the last transcript. It is set before processing starts and can be replaced by
        // SpeechReplyAction.
        if (lastHeard.isNotBlank()) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) { Text(lastHeard, modifier = Modifier.padding(14.dp)) }
        }
    }
}

/**
 * The screen saves an AudD token and requests microphone and notification permission if needed. It
 * then starts or stops MusicFinderService, shows a status line, and shows the last identified song
 * with an optional YouTube button.
 */
@Composable
fun MusicFinderScreen(controller: ChatController) {
    val context = LocalContext.current
    val store = controller.store
    // The field always starts empty, and the saved token is never loaded back into it. A saved
    // token is signalled only through the field's label, and typing here replaces the stored token
    // on the next "Ativar".
    var tokenInput by remember { mutableStateOf("") }
    var enabled by remember { mutableStateOf(store.musicFinderEnabled) }
    // The initial status is chosen once, in priority order. An enabled finder wins even if the
    // token is blank, then a missing token, and otherwise the ready message. Later updates come
    // only from the buttons and from startFinder.
    var status by remember {
        mutableStateOf(
            when {
                store.musicFinderEnabled -> "♪ Ouvindo em segundo plano… saia do app e deixe a música tocar perto do celular."
                store.auddToken.isBlank() -> "Cole seu token do AudD para ativar. Crie grátis em dashboard.audd.io (requisições de teste gratuitas ao cadastrar)."
                else -> "Pronto. Toque em Ativar, saia do app e deixe a música tocar — ele capta pelo microfone e identifica."
            }
        )
    }
    // This value is captured once when the screen enters composition. A result that the service
    // stores later appears only after the screen is composed anew.
    var lastResult by remember { mutableStateOf(store.lastMusicResult) }

    // Notification permission is requested together with the microphone, but only the RECORD_AUDIO
    // result decides whether the finder starts.
    val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    // If the microphone is granted, the finder starts even when notifications are denied. If the
    // microphone is denied, only the status line changes and nothing is persisted.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        if (results[Manifest.permission.RECORD_AUDIO] == true) startFinder(store, context, { enabled = it }, { status = it })
        else status = "Permita o microfone para encontrar músicas."
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Encontrar músicas", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(
            "Ative, saia do app e ponha um vídeo com áudio ou a música em outro celular perto daqui. Ele capta pelo microfone em segundo plano, tenta identificar a música, fala o resultado e deixa no chat o nome, o artista e o link do YouTube.",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = tokenInput,
            onValueChange = { tokenInput = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (store.auddToken.isBlank()) "Token do AudD" else "Token do AudD (já salvo — cole outro para trocar)") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        // Shows the shared help text for the AudD token field, taken from FieldGuides.
        FieldGuideText(FieldGuides.auddToken)

        Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The order of steps matters here. First, a non-blank input is trimmed, saved and then
            // cleared from the field. Only after that is the stored token checked, so a freshly
            // pasted token counts on the same tap. After that, the finder starts right away if the
            // microphone is already granted; otherwise the permission request is shown.
            Button(onClick = {
                if (tokenInput.isNotBlank()) { store.auddToken = tokenInput.trim(); tokenInput = "" }
                if (store.auddToken.isBlank()) {
                    status = "Cole seu token do AudD primeiro (dashboard.audd.io)."
                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED
                ) startFinder(store, context, { enabled = it }, { status = it })
                else micLauncher.launch(permissions)
            }) { Text("Ativar") }
            // This clears both the local flag and the persisted flag before stopping the service.
            // That way, a later visit to the screen does not show the listening message.
            OutlinedButton(onClick = {
                enabled = false; store.musicFinderEnabled = false
                MusicFinderService.stop(context)
                status = "Encontrar músicas desligado."
            }) { Text("Desligar") }
            // This opens the AudD dashboard in whatever app handles ACTION_VIEW. If no app can
            // handle it, startActivity throws, and the catch shows a toast instead.
            OutlinedButton(onClick = {
                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://dashboard.audd.io"))) }
                catch (_: Exception) { Toast.makeText(context, "Não consegui abrir o site do AudD", Toast.LENGTH_SHORT).show() }
            }) { Text("Site do AudD") }
        }

        Spacer(Modifier.height(14.dp))
        Text(status, style = MaterialTheme.typography.bodyMedium)

        // The result card depends on the value remembered earlier, while the YouTube button below
        // checks store.lastMusicYoutubeUrl directly on each recomposition. The two are therefore
        // read separately.
        if (lastResult.isNotBlank()) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(14.dp), horizontalAlignment = Alignment.Start) {
                    Text("Último resultado", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(lastResult, style = MaterialTheme.typography.bodyMedium)
                    if (store.lastMusicYoutubeUrl.isNotBlank()) {
                        // OpenMusicSearchAction is built from the context and the store, then
                        // invoked immediately as a function.
                        Button(onClick = { OpenMusicSearchAction(context, store)() }, modifier = Modifier.padding(top = 10.dp)) { Text("Abrir no YouTube") }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "Enquanto ouve, aparece uma notificação permanente com botão Parar. Se a música estiver tocando neste mesmo celular, deixe o som no alto-falante (sem fone) para o microfone captar.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Both start paths share this helper: a tap when permission is already granted, and the permission
 * callback after a grant. The flag is persisted first so the screen's initial status reflects it
 * on the next visit. Then the local state is updated, the service is started and the status text
 * is replaced.
 */
private fun startFinder(store: AppStore, context: Context, setEnabled: (Boolean) -> Unit, setStatus: (String) -> Unit) {
    store.musicFinderEnabled = true
    setEnabled(true)
    MusicFinderService.start(context)
    setStatus("♪ Ouvindo em segundo plano… saia do app e deixe a música tocar perto do celular. O resultado vai para o chat, com link do YouTube.")
}

/**
 * Lists the generated code, document and export items as cards, newest order left as
 * controller.generated provides it. When none match, a placeholder message is shown instead.
 */
@Composable
fun FileLibraryScreen(controller: ChatController) {
    val context = LocalContext.current
    // The filter matches those three type strings exactly and is recomputed on every
    // recomposition. Items of any other type, or with different casing, never appear in the
    // library.
    val files = controller.generated.filter { it.type == "code" || it.type == "document" || it.type == "export" }
    val appLanguage = controller.store.appLanguage
    // The formatter is rebuilt only when appLanguage changes, and it uses that language's locale.
    // It prints day/month/year followed by 24-hour time.
    val fmt = remember(appLanguage) { SimpleDateFormat("dd/MM/yyyy HH:mm", AppLanguages.localeFor(controller.store.appLanguage)) }
    // With no matching items, the composable shows the centred placeholder and returns early, so
    // the LazyColumn is never built.
    if (files.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("Nenhum arquivo gerado ainda. Códigos, planilhas, documentos e exportações aparecem aqui.")
        }
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // createdAt is passed to Date(long), which treats it as milliseconds since the epoch.
        items(files) { item ->
            FileRow(item = item, dateStr = fmt.format(Date(item.createdAt)), controller = controller)
        }
    }
}

/**
 * Each row shows an icon, the name, a summary line and three actions. Open and share work on the
 * item's file, while delete goes through the controller.
 */
@Composable
private fun FileRow(item: GeneratedItem, dateStr: String, controller: ChatController) {
    val context = LocalContext.current
    // Only the "code" type gets the code icon. Documents and exports share the generic file icon.
    val icon = if (item.type == "code") Icons.Default.Code else Icons.Default.InsertDriveFile
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Text(item.name, fontWeight = FontWeight.SemiBold)
                // The summary line joins the type, the date and up to 50 characters of the prompt.
                // For example, a code item with a 120-character prompt shows "code • <date> • "
                // plus the first 50 characters, and a blank prompt drops the last segment
                // entirely.
                Text(
                    item.type + " • " + dateStr + (if (item.prompt.isNotBlank()) " • " + item.prompt.take(50) else ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Opening goes through openItem, which wraps the item's stored path in a File before
            // handing it to openFile.
            IconButton(onClick = { openItem(context, item) }) { Icon(Icons.Default.OpenInNew, "Abrir") }
            IconButton(onClick = { ShareFileAction(context, item)() }) { Icon(Icons.Default.Share, "Compartilhar") }
            // Deletion is passed to DeleteGeneratedAction along with the controller. The list
            // updates only if that action changes controller.generated.
            IconButton(onClick = { DeleteGeneratedAction(controller, item)() }) { Icon(Icons.Default.Delete, "Excluir") }
        }
    }
}

/** Abre o arquivo gerado, pelo FileProvider do app, no app que o usuário escolher. */
private fun openItem(context: Context, item: GeneratedItem) = openFile(context, File(item.path))
