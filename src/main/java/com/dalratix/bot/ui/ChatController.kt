/*
 * Keeps the chat screen's state as Compose snapshot state: conversations, memories and generated
 * files. They are loaded from AppStore and written back through persistAll after each change. send
 * stores the user message and picks up simple memory facts. It then routes the text to a
 * pending-email confirmation, to a keyword-matched tool (time, weather, calendar, Instagram,
 * YouTube, Gmail) through runTool, or to generateTextReply, which calls LlmRepository under a 90 s
 * timeout and reveals the answer four words at a time. One shared genJob holds the latest
 * generation, and each new one cancels the previous. Replies may carry file:/zip: blocks, which
 * are written to the generated folder and listed in generated.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.ChatMessage
import com.dalratix.bot.data.ChatMode
import com.dalratix.bot.data.Conversation
import com.dalratix.bot.data.GeneratedItem
import com.dalratix.bot.data.MemoryItem
import com.dalratix.bot.domain.CalendarRepository
import com.dalratix.bot.domain.DateTimeTools
import com.dalratix.bot.domain.GmailMessageSummary
import com.dalratix.bot.domain.GmailRepository
import com.dalratix.bot.domain.InstagramRepository
import com.dalratix.bot.domain.LlmRepository
import com.dalratix.bot.domain.OfflineResponder
import com.dalratix.bot.domain.TitleSummarizer
import com.dalratix.bot.domain.WeatherRepository
import com.dalratix.bot.domain.YouTubeRepository
import com.dalratix.bot.voice.VoiceEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** Estado e ações da conversa. */
class ChatController(val context: Context, val store: AppStore) {
    /**
     * The SupervisorJob lets one failing child coroutine end without cancelling the others, and
     * Dispatchers.Main keeps every state write on the main thread.
     */
    val llm = LlmRepository(store)
    val voice = VoiceEngine(context, store)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Snapshot-state lists, so adding or removing items recomposes the screen. Changing a field
     * inside a Conversation does not change the list itself.
     */
    val conversations = mutableStateListOf<Conversation>()
    val memories = mutableStateListOf<MemoryItem>()
    val generated = mutableStateListOf<GeneratedItem>()

    /**
     * Id of the selected conversation. current resolves it by search, so an id with no match gives
     * null, and send then creates a new conversation.
     */
    var currentId by mutableStateOf<String?>(null)
    var mode by mutableStateOf(ChatMode.CHAT)
    var isGenerating by mutableStateOf(false)
    /** Frase de status da geração ("pensando", "respondendo" etc.). */
    var statusText by mutableStateOf("")
    /** Texto parcial da resposta exibida aos poucos (null = fora dessa etapa). */
    var streamingText by mutableStateOf<String?>(null)
    /**
     * Latest generation or tool job. generateTextReply compares it by identity with its own job to
     * decide whether it still owns the shared status fields.
     */
    internal var genJob: Job? = null
    /** true quando o usuário toca em "Parar" — permite salvar o parcial sem marcar falha. */
    @Volatile
    internal var userCancelled = false
    /** Conversa cuja resposta está sendo gerada (null = nenhuma). */
    var streamingConversationId by mutableStateOf<String?>(null)
        private set
    /** Etapa mostrada na linha de carregamento do chat. */
    var generationPhase by mutableStateOf(GenerationPhase.THINKING)
        private set
    /** Humor e erro lidos pela tela do chat; nada os produz ainda. */
    val streamingMood: String? = null
    val errorMessage: String? = null
    /** Estado de acompanhamento do modo Criar, zerado ao sair dele. */
    var followupActive by mutableStateOf(false)
    var creativePrompt by mutableStateOf<String?>(null)
    /**
     * Uses the common 600 dp smallest-width threshold, checked on each read so it follows
     * configuration changes.
     */
    val isTablet: Boolean get() = context.resources.configuration.smallestScreenWidthDp >= 600
    private val gmail = GmailRepository(store)
    /**
     * Last list shown by readGmail. Ordinal replies such as "responda o segundo" index into it, 0
     * being the first item.
     */
    private var lastGmailMessages: List<GmailMessageSummary> = emptyList()

    /**
     * Cancels any running job, clears transient state and the Gmail cache, then reloads all three
     * lists from the store and returns to chat mode.
     */
    fun reloadFromStore() {
        genJob?.cancel()
        genJob = null
        isGenerating = false
        statusText = ""
        streamingText = null
        pendingEmail = null
        lastGmailMessages = emptyList()
        conversations.clear()
        conversations.addAll(store.loadConversations())
        memories.clear()
        memories.addAll(store.loadMemories())
        generated.clear()
        // Same filter as init, so only code, document and export items reach the library list.
        generated.addAll(store.loadGenerated().filter { it.type == "code" || it.type == "document" || it.type == "export" })
        mode = ChatMode.CHAT
        // Selects the conversation with the greatest updatedAt. With values 100 and 200, the one
        // at 200 is chosen. With no conversations, a new one is created and persisted at once.
        if (conversations.isEmpty()) newConversation(persist = true) else currentId = conversations.maxByOrNull { it.updatedAt }?.id
    }

    /** Incrementa a cada fixar/desfixar, forçando o drawer a recompor e refletir a mudança. */
    var pinRevision by mutableStateOf(0)
        private set

    /**
     * Tipos de arquivo que a IA não pode sugerir para download: imagens, áudios, vídeos e
     * executáveis.
     */
    private val blockedExt = setOf(
        "png", "jpg", "jpeg", "gif", "webp", "bmp", "svg", "mp3", "wav", "ogg",
        "m4a", "mp4", "mov", "avi", "apk", "exe",
    )

    /** Id da mensagem sendo lida em voz alta (null = nenhuma); zerado quando o TTS termina. */
    var speakingId by mutableStateOf<String?>(null)
        private set

    /**
     * Order matters here. Conversations must be loaded and currentId set before
     * consumePendingMusicResult, so the pending text lands in the selected conversation.
     */
    init {
        voice.init()
        conversations.addAll(store.loadConversations())
        memories.addAll(store.loadMemories())
        generated.addAll(store.loadGenerated().filter { it.type == "code" || it.type == "document" || it.type == "export" })
        when {
            conversations.isEmpty() -> newConversation(persist = true)
            else -> currentId = conversations.maxByOrNull { it.updatedAt }?.id
        }
        consumePendingMusicResult()
        // Clears speakingId when speech ends, so the message's speak button returns to its idle
        // state.
        voice.onSpeechDone = { speakingId = null }
    }

    /** Grava no histórico o resultado de música pendente salvo no store, se houver. */
    fun consumePendingMusicResult() {
        // A blank value means nothing is pending.
        val pending = store.pendingMusicResult
        if (pending.isBlank()) return
        // Cleared before the message is appended, so the same result is added only once even if
        // this runs again.
        store.pendingMusicResult = ""
        // newConversation is called without persist, because the persistAll below saves it
        // together with the message.
        val conv = current ?: newConversation()
        conv.messages.add(ChatMessage(role = "assistant", text = pending))
        conv.updatedAt = System.currentTimeMillis()
        persistAll()
    }

    /**
     * Linear search on every read. It returns null when currentId is null or was deleted.
     */
    val current: Conversation? get() = conversations.find { it.id == currentId }
    val messages: List<ChatMessage> get() = current?.messages ?: emptyList()

    /**
     * Saves all three lists in full on each call. Every mutation in this class ends by calling it.
     */
    fun persistAll() {
        store.saveConversations(conversations)
        store.saveMemories(memories)
        store.saveGenerated(generated)
    }

    /**
     * Inserts at index 0 so the newest conversation heads the list, and selects it. persist
     * defaults to false because most callers persist right after.
     */
    fun newConversation(persist: Boolean = false): Conversation {
        val conv = Conversation(mode = mode.key)
        conversations.add(0, conv)
        currentId = conv.id
        if (persist) persistAll()
        return conv
    }

    fun selectConversation(id: String) { currentId = id }

    fun changeMode(newMode: ChatMode) { mode = newMode }

    fun renameConversation(id: String, title: String) {
        conversations.find { it.id == id }?.let {
            it.title = title
            it.titleAuto = false
            // Rename also bumps pinRevision, so the drawer redraws with the new title.
            pinRevision++
            persistAll()
        }
    }

    fun togglePin(id: String) {
        conversations.find { it.id == id }?.let {
            it.pinned = !it.pinned
            // Incrementa a revisão para forçar a recomposição imediata do drawer.
            pinRevision++
            persistAll()
        }
    }

    /**
     * Also drops memories tied to this conversation. If the selected one is deleted, selection
     * moves to the first remaining one, and an empty list gets a fresh conversation.
     */
    fun deleteConversation(id: String) {
        conversations.removeAll { it.id == id }
        memories.removeAll { it.conversationId == id }
        if (currentId == id) currentId = conversations.firstOrNull()?.id
        if (conversations.isEmpty()) newConversation()
        persistAll()
    }

    /**
     * Ignores blank text and any text that matches an existing memory ignoring case. For example,
     * "Eu gosto de jazz" after "eu gosto de jazz" is not added.
     */
    fun addMemory(text: String, convId: String? = null) {
        if (text.isBlank()) return
        if (memories.any { it.text.equals(text, ignoreCase = true) }) return
        memories.add(MemoryItem(text = text, conversationId = convId))
        persistAll()
    }

    fun clearMemories() { memories.clear(); persistAll() }

    /** Salva a lista de memórias como está. */
    fun addMemories() = persistAll()

    /** Extração simples de fatos "lembre que ..." / "eu gosto de ...". */
    private fun extractMemory(userText: String, convId: String) {
        // Patterns are tried in list order and the first one found wins; the break stops further
        // matches. "meu nome é " comes before the broad "meu " so the name branch can run.
        val t = userText.trim()
        val patterns = listOf("lembre que ", "lembra que ", "eu gosto de ", "eu prefiro ", "meu nome é ", "me chamo ", "eu trabalho com ", "meu ", "minha ")
        for (p in patterns) {
            val idx = t.lowercase().indexOf(p)
            if (idx >= 0) {
                // The fact starts at the matched pattern, so text before it is dropped. "Oi, eu
                // gosto de jazz" stores "eu gosto de jazz", capped at 240 chars.
                val fact = t.substring(idx).take(240)
                // Também atualiza o nome se vier de "me chamo X"
                if (p == "meu nome é " || p == "me chamo ") {
                    // Takes the first word after the pattern and capitalizes it. "me chamo ana
                    // silva" yields "Ana", whose length 3 falls in 2..30, so displayName becomes
                    // "Ana".
                    val name = t.substring(idx + p.length).split(" ", ".", ",").firstOrNull()?.replaceFirstChar { it.uppercase() }
                    if (!name.isNullOrBlank() && name.length in 2..30) store.displayName = name
                }
                addMemory(fact, convId)
                break
            }
        }
    }

    /** Envia uma mensagem do usuário e dispara a geração da resposta. */
    fun send(rawText: String, attachmentName: String? = null, attachmentPath: String? = null) {
        // An empty text is still accepted when there is an attachment, and it is stored as the
        // "(arquivo anexado)" placeholder.
        val text = rawText.trim()
        if (text.isEmpty() && attachmentName == null) return
        val conv = current ?: newConversation()
        val content = text.ifEmpty { "(arquivo anexado)" }
        // Image kind needs one of these extensions and also a path. A named attachment without a
        // path becomes "file".
        val isImg = attachmentName?.lowercase()?.let {
            it.endsWith(".png") || it.endsWith(".jpg") || it.endsWith(".jpeg") || it.endsWith(".webp")
        } ?: false
        conv.messages.add(
            ChatMessage(
                role = "user",
                text = content,
                attachmentName = attachmentName,
                attachmentPath = attachmentPath,
                kind = when {
                    attachmentName != null && attachmentPath != null && isImg -> "image"
                    attachmentName != null -> "file"
                    else -> "text"
                },
            ),
        )
        conv.mode = mode.key
        // Title is summarized only while it is still the default "Nova conversa" and the user
        // typed text.
        if (conv.title == "Nova conversa" && text.isNotEmpty()) conv.title = TitleSummarizer.summarize(text)
        conv.updatedAt = System.currentTimeMillis()
        // Memory extraction and the save happen before routing, so tool commands can also store
        // facts.
        extractMemory(text, conv.id)
        persistAll()

        val padrao = text.lowercase()
        // The pending draft is checked first, so "enviar" confirms a draft instead of matching the
        // send-email tool. The || skips tool matching when a draft command was handled.
        if (handlePendingEmail(conv, text) || handlePersonalTool(conv, text)) return
        // Exportar planilha ou salvar a resposta como arquivo
        if (padrao.contains("salve como arquivo") || padrao.contains("exporte esta planilha") || padrao.contains("exportar planilha")) {
            generateTextReply(conv, text)
            // Saved once the new reply is in, not the previous one.
            genJob?.invokeOnCompletion { if (it == null) saveLastAsFile(conv) }
            return
        }
        generateTextReply(conv, text)
    }

    /**
     * Lowercases, decomposes to NFD and strips combining marks, so "Previsão" becomes "previsao".
     * This is why the tool regexes are written without accents.
     */
    private fun normalize(value: String): String =
        java.text.Normalizer.normalize(value.lowercase(), java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")

    /**
     * Shared entry for tool replies. It cancels the previous job, resets the stop flag, and shows
     * the given status under the CHAT phase before launching the tool.
     */
    private fun runTool(conv: Conversation, userText: String, status: String, block: suspend () -> String) {
        genJob?.cancel()
        userCancelled = false
        isGenerating = true
        statusText = status
        generationPhase = GenerationPhase.CHAT
        // Gmail, IMAP e calendário bloqueiam: a ferramenta roda no IO, com limite de 90 s.
        genJob = scope.launch { runToolWithTimeout(conv, this@ChatController, userText) { ToolReplyOnIo(block).run() } }
    }

    /**
     * Without a draft it returns false at once. Matching is against the whole normalized message,
     * not a substring, and any other text leaves the draft in place.
     */
    private fun handlePendingEmail(conv: Conversation, text: String): Boolean {
        val draft = pendingEmail ?: return false
        val normalized = normalize(text).trim()
        if (normalized in setOf("confirmar envio", "confirma envio", "enviar", "envia", "confirmar", "sim, enviar", "sim enviar")) {
            // The draft is cleared before launching, so a repeated confirmation finds no draft to
            // send again.
            pendingEmail = null
            runTool(conv, text, "enviando e-mail") {
                gmail.sendMessage(draft.to, draft.subject, draft.body, draft.threadId, draft.inReplyTo, draft.references)
                // A failure to mark the original as read is ignored, so the success text is still
                // returned after the send.
                draft.originalId?.let { try { gmail.markRead(it) } catch (_: Exception) {} }
                "✓ E-mail enviado para **${draft.to}** com o assunto “${draft.subject}”."
            }
            return true
        }
        if (normalized in setOf("cancelar envio", "cancela envio", "cancelar", "nao enviar", "não enviar")) {
            pendingEmail = null
            runTool(conv, text, "cancelando") { "Envio cancelado. Nenhum e-mail foi enviado." }
            return true
        }
        return false
    }

    /**
     * Branches are checked in order and the first match wins. "agende reunião amanhã" creates an
     * event before the agenda-listing branch can see "agenda", and "responda o email" is handled
     * before the send and read branches.
     */
    private fun handlePersonalTool(conv: Conversation, text: String): Boolean {
        val normalized = normalize(text)
        if (Regex("\\b(que horas|horario atual|hora atual|data de hoje|que dia e hoje|current time|what time is it)\\b")
                .containsMatchIn(normalized)) {
            runTool(conv, text, "consultando horário") { DateTimeTools.nowText(store) }
            return true
        }
        if (Regex("\\b(clima|previsao do tempo|tempo agora|temperatura agora|vai chover|weather|forecast)\\b")
                .containsMatchIn(normalized)) {
            // Reads the city from the original text so accents are kept. "clima em São Paulo"
            // gives "São Paulo", and no match passes null.
            val city = Regex("(?i)\\b(?:clima|tempo|previs[aã]o)(?: atual)? em ([A-Za-zÀ-ÿ' -]+)")
                .find(text)?.groupValues?.getOrNull(1)?.trim()
            runTool(conv, text, "consultando clima") { WeatherRepository.currentWeatherText(context, store, city) }
            return true
        }
        // Creation needs both an action verb and an event noun. "crie um evento" qualifies, while
        // "crie um texto" falls through.
        if (Regex("\\b(agende|marque|crie|adicione|coloque)\\b").containsMatchIn(normalized) &&
            Regex("\\b(evento|compromisso|reuniao|consulta|calendario|agenda|agende)\\b").containsMatchIn(normalized)) {
            runTool(conv, text, "criando evento") { createCalendarEventFromText(text, normalized) }
            return true
        }
        if (Regex("\\b(agenda|calendario|compromissos|meus eventos|o que tenho hoje|o que tenho amanha)\\b")
                .containsMatchIn(normalized)) {
            runTool(conv, text, "consultando calendário") {
                // The permission check runs inside the tool block, so a missing permission
                // surfaces as that block's exception.
                if (!CalendarRepository.hasReadPermission(context))
                    throw SecurityException("Preciso da permissão do calendário. Abra Configurações > Gmail, Calendário, Horário e Clima e toque em Permitir calendário.")
                // "amanha" and "semana" are checked before "hoje", so "agenda de hoje e amanhã"
                // lists tomorrow.
                when {
                    normalized.contains("amanha") -> {
                        val (start, end) = CalendarRepository.dayRange(1)
                        CalendarRepository.formatEvents(CalendarRepository.listEvents(context, start, end), store, " **Sua agenda de amanhã:**")
                    }
                    normalized.contains("semana") -> {
                        val start = System.currentTimeMillis()
                        // The window runs from now over 7 days, 604,800,000 ms, computed in Long.
                        CalendarRepository.formatEvents(CalendarRepository.listEvents(context, start, start + 7L * 24 * 60 * 60 * 1000), store, " **Seus compromissos nos próximos 7 dias:**")
                    }
                    normalized.contains("hoje") -> {
                        val (start, end) = CalendarRepository.dayRange(0)
                        CalendarRepository.formatEvents(CalendarRepository.listEvents(context, start, end), store, " **Sua agenda de hoje:**")
                    }
                    else -> {
                        val start = System.currentTimeMillis()
                        CalendarRepository.formatEvents(CalendarRepository.listEvents(context, start, start + 7L * 24 * 60 * 60 * 1000), store, " **Seus próximos compromissos:**")
                    }
                }
            }
            return true
        }
        if (Regex("\\b(instagram|insta)\\b").containsMatchIn(normalized)) {
            // Repositories are built fresh on each request from the current store.
            runTool(conv, text, "consultando Instagram") { InstagramRepository(store).summaryText() }
            return true
        }
        if (Regex("\\b(youtube|meu canal|canal do youtube)\\b").containsMatchIn(normalized)) {
            runTool(conv, text, "consultando YouTube") { YouTubeRepository(store).summaryText() }
            return true
        }
        if (Regex("\\b(responda|responder|reply)\\b").containsMatchIn(normalized) &&
            Regex("\\b(email|e-mail|gmail|mensagem)\\b").containsMatchIn(normalized)) {
            runTool(conv, text, "preparando resposta") { prepareGmailReply(text, normalized) }
            return true
        }
        if (Regex("\\b(envie|enviar|mande|mandar|send)\\b").containsMatchIn(normalized) &&
            Regex("\\b(email|e-mail|gmail)\\b").containsMatchIn(normalized)) {
            runTool(conv, text, "preparando e-mail") { prepareGmailSend(text) }
            return true
        }
        if (Regex("\\b(email|e-mail|emails|e-mails|gmail|caixa de entrada|inbox)\\b").containsMatchIn(normalized)) {
            runTool(conv, text, "consultando Gmail") { readGmail(text, normalized) }
            return true
        }
        return false
    }

    /**
     * Parses a time and an optional day from the message, creates a one-hour event, and returns a
     * confirmation. Missing permission, a missing time or an out-of-range time throws.
     */
    private fun createCalendarEventFromText(text: String, normalized: String): String {
        if (!CalendarRepository.hasWritePermission(context))
            throw SecurityException("Preciso da permissão para criar eventos. Abra Configurações > Gmail, Calendário, Horário e Clima e toque em Permitir calendário.")
        // The first number followed by h or a colon is the time. "15h30" gives 15:30, and "9h"
        // gives 9:00 because an empty minute group parses to null and becomes 0.
        val time = Regex("\\b(\\d{1,2})(?:h|:)(\\d{2})?")
            .find(normalized) ?: throw IllegalArgumentException("Informe o horário do evento, por exemplo: \"agende dentista amanhã às 15h\".")
        val hour = time.groupValues[1].toInt()
        val minute = time.groupValues[2].toIntOrNull() ?: 0
        if (hour !in 0..23 || minute !in 0..59) throw IllegalArgumentException("Horário inválido: ${time.value}.")
        val calendar = java.util.Calendar.getInstance()
        // "depois de amanha" must be tested before "amanha", which it contains.
        when {
            normalized.contains("depois de amanha") -> calendar.add(java.util.Calendar.DAY_OF_YEAR, 2)
            normalized.contains("amanha") -> calendar.add(java.util.Calendar.DAY_OF_YEAR, 1)
            else -> Regex("\\b(\\d{1,2})/(\\d{1,2})(?:/(\\d{2,4}))?\\b").find(normalized)?.let {
                calendar.set(java.util.Calendar.DATE, it.groupValues[1].toInt())
                calendar.set(java.util.Calendar.MONTH, it.groupValues[2].toInt() - 1)
                it.groupValues[3].toIntOrNull()?.let { year -> calendar.set(java.util.Calendar.YEAR, if (year < 100) 2000 + year else year) }
            }
        }
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hour)
        calendar.set(java.util.Calendar.MINUTE, minute)
        calendar.set(java.util.Calendar.SECOND, 0)
        calendar.set(java.util.Calendar.MILLISECOND, 0)
        // With no explicit day, a time already past today moves to tomorrow. At 16:00, "marque
        // reuniao as 15h" becomes tomorrow at 15:00.
        if (!normalized.contains("amanha") && !normalized.contains("/") && calendar.timeInMillis < System.currentTimeMillis())
            calendar.add(java.util.Calendar.DAY_OF_YEAR, 1)
        // The title is the original text minus the verb, "um evento", the time, day words, dates,
        // edge punctuation and repeated spaces. "Marque reuniao dia 10/05 as 9h" becomes
        // "Reuniao".
        var title = Regex("(?i)\\b(agende|marque|crie|adicione|coloque)\\b").replace(text, "")
        title = Regex("(?i)\\b(um|uma)?\\s*(evento|compromisso)\\b").replace(title, "")
        title = Regex("(?i)(?:\\b[àa]s\\s+)?\\b\\d{1,2}(?:h|:)\\d{0,2}\\b").replace(title, "")
        title = Regex("(?i)\\b(depois de amanh[aã]|amanh[aã]|hoje)\\b").replace(title, "")
        title = Regex("(?i)(?:\\b(?:no dia|dia|em)\\s+)?\\b\\d{1,2}/\\d{1,2}(?:/\\d{2,4})?\\b").replace(title, "")
        title = Regex("^[\\s,.:;-]+|[\\s,.:;-]+$").replace(title, "")
        title = Regex("\\s+").replace(title, " ")
        if (title.isBlank()) title = "Compromisso"
        title = title.replaceFirstChar { it.uppercase() }
        val start = calendar.timeInMillis
        // The end time is start plus 3,600,000 ms, a fixed one-hour duration.
        CalendarRepository.createEvent(context, title, start, start + 60 * 60 * 1000L)
        // EEEE prints the weekday name in the app language's locale.
        val formatter = java.text.SimpleDateFormat("EEEE, dd/MM/yyyy 'às' HH:mm", AppLanguages.localeFor(store.appLanguage))
        return "✓ Evento criado no calendário: **$title** — ${formatter.format(java.util.Date(start))} (1 hora)."
    }

    /**
     * Items are numbered from 1 while replies use index 0 for "primeiro", so item 1 matches the
     * first ordinal. Snippets are cut to 280 chars.
     */
    private fun formatGmailMessages(messages: List<GmailMessageSummary>, heading: String): String {
        if (messages.isEmpty()) return "$heading\nNenhum e-mail encontrado."
        return buildString {
            append(heading)
            messages.forEachIndexed { index, m ->
                append("\n\n**${index + 1}. ${m.subject}**")
                if (m.unread) append(" (não lido)")
                append("\nDe: " + m.from)
                if (m.date.isNotBlank()) append("\nData: ${m.date}")
                if (m.snippet.isNotBlank()) append("\n${m.snippet.take(280)}")
            }
            append("\n\nPara responder, diga por exemplo: \"responda o primeiro e-mail dizendo que confirmo\".")
        }
    }

    private suspend fun readGmail(text: String, normalized: String): String {
        // Query choice: unread when asked, otherwise the text after a search word unless it
        // mentions email, otherwise the last 30 days. "mostre emails sobre fatura" searches
        // "fatura".
        val query = when {
            normalized.contains("nao lidos") || normalized.contains("unread") -> "in:inbox is:unread"
            else -> Regex("(?i)(?:sobre|procurar|procure|buscar|busque)\\s+(.+)$").find(text)?.groupValues?.getOrNull(1)?.trim()
                ?.takeIf { it.isNotBlank() && !normalize(it).contains("email") } ?: "in:inbox newer_than:30d"
        }
        // At most 8 messages per listing.
        val messages = gmail.listMessages(query, 8)
        lastGmailMessages = messages
        val heading = when {
            query.contains("is:unread") -> "✉ **Seus e-mails não lidos:**"
            query.startsWith("in:inbox") -> "✉ **E-mails recentes da caixa de entrada:**"
            else -> "✉ **Resultados no Gmail para “$query”:**"
        }
        // A summary needs a summary keyword, at least one result and a configured model. It
        // fetches full bodies for the first 5 and caches those, so ordinals follow the summarized
        // order.
        if ((normalized.contains("resuma") || normalized.contains("resumo") || normalized.contains("summarize")) && messages.isNotEmpty() && llm.isConfigured()) {
            val details = messages.take(5).map { gmail.getMessage(it.id, true) }
            lastGmailMessages = details
            val content = details.joinToString("") {
                "From: ${it.from}\nSubject: ${it.subject}\nDate: ${it.date}\n${it.body.ifBlank { it.snippet }}\n\n"
            }
            return "✉ **Resumo do Gmail:**\n\n" + llm.generate(
                "Summarize these emails for the user, grouping by sender/subject and highlighting anything urgent or requiring a reply. Do not invent details.\n\n$content",
                emptyList(), "chat", emptyList(),
            )
        }
        return formatGmailMessages(messages, heading)
    }

    /**
     * Builds a reply draft and stores it as pendingEmail. Nothing is sent until the user confirms
     * in handlePendingEmail.
     */
    private suspend fun prepareGmailReply(text: String, normalized: String): String {
        val index = when {
            normalized.contains("segundo") -> 1
            normalized.contains("terceiro") -> 2
            normalized.contains("quarto") -> 3
            normalized.contains("quinto") -> 4
            else -> 0
        }
        // When the cache lacks that index, it fetches the 5 most recent inbox messages and
        // refreshes the cache. If still absent it throws, so the fifth ordinal needs a full
        // listing.
        val source = lastGmailMessages.getOrNull(index) ?: run {
            gmail.listMessages("in:inbox newer_than:30d", 5).also { lastGmailMessages = it }.getOrNull(index)
        } ?: throw IllegalStateException("Não encontrei e-mail para responder. Peça primeiro: \"mostre meus e-mails\".")
        val original = gmail.getMessage(source.id, true)
        // The instruction is the text after "dizendo", "com" or a colon. "responda o primeiro
        // e-mail dizendo que confirmo" gives "que confirmo".
        val instruction = Regex("(?i)(?:dizendo|com a mensagem|com|:)\\s+(.+)$")
            .find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        if (instruction.isBlank()) throw IllegalArgumentException("Diga o que devo responder, por exemplo: \"responda o primeiro e-mail dizendo que confirmo a reunião\".")
        // Without a model, the instruction itself becomes the body, so "que confirmo" is sent as
        // "Confirmo".
        val body = if (llm.isConfigured()) {
            llm.generate(
                "Write a polite email reply in ${AppLanguages.englishName(store.appLanguage)}. Original email from ${original.from}, subject \"${original.subject}\": ${original.body.ifBlank { original.snippet }.take(2500)}\nUser instruction for the reply: $instruction\nRespond ONLY with the email body, ready to send.",
                emptyList(), "chat", emptyList(),
            ).trim()
        } else instruction.removePrefix("que ").replaceFirstChar { it.uppercase() }
        val to = Regex("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+").find(original.from)?.value ?: original.from
        // Adds the prefix only when absent, so subjects never become "Re: Re:".
        val subject = if (original.subject.startsWith("Re:", true)) original.subject else "Re: " + original.subject
        // Stores the thread id, Message-ID and References so the sent reply can join the original
        // thread. originalId lets the original be marked read after sending.
        pendingEmail = PendingEmail(to, subject, body, original.threadId, original.messageIdHeader, original.references, original.id)
        return "Preparei esta resposta para **$to**:\n\n" +
            "**Assunto:** $subject\n\n$body\n\nDiga **confirmar envio** para enviar ou **cancelar envio** para descartar."
    }

    /**
     * Requires an address. The subject runs lazily up to "mensagem", "dizendo" or the end, and the
     * body is the text after "mensagem" or "dizendo".
     */
    private fun prepareGmailSend(text: String): String {
        val to = Regex("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+").find(text)?.value
        if (to != null) {
            val subject = Regex("(?i)assunto\\s*:?\\s*(.+?)(?=\\s+mensagem\\s*:?|\\s+dizendo\\s+|$)").find(text)
                ?.groupValues?.getOrNull(1)?.trim().orEmpty().ifBlank { "Mensagem do DalratixBot" }
            var body = Regex("(?i)(?:mensagem|dizendo)\\s*:?\\s*(.+)$").find(text)
                ?.groupValues?.getOrNull(1)?.trim().orEmpty()
            if (body.isBlank()) throw IllegalArgumentException("Informe a mensagem, por exemplo: \"envie um e-mail para $to assunto Reunião mensagem Confirmo amanhã às 15h\".")
            body = body.replaceFirstChar { it.uppercase() }
            pendingEmail = PendingEmail(to, subject, body)
            return "Preparei este e-mail para **$to**:\n\n" +
                "**Assunto:** $subject\n\n$body\n\nDiga **confirmar envio** para enviar ou **cancelar envio** para descartar."
        }
        throw IllegalArgumentException("Informe o endereço de e-mail do destinatário, por exemplo: \"envie um e-mail para nome@exemplo.com assunto Reunião mensagem Confirmo amanhã às 15h\".")
    }

    /**
     * A new outgoing email leaves the threading fields null. Only drafts from prepareGmailReply
     * fill them.
     */
    private data class PendingEmail(
        val to: String, val subject: String, val body: String,
        val threadId: String? = null, val inReplyTo: String? = null,
        val references: String? = null, val originalId: String? = null,
    )

    /**
     * Holds one draft at a time. Preparing another replaces it, and confirming or cancelling
     * clears it.
     */
    private var pendingEmail: PendingEmail? = null

    /** Armazena a resposta completa e a exibe como typing animado (28 ms por rodada). */
    private fun streamInto(conv: Conversation, fullText: String) {
        genJob = scope.launch {
            isGenerating = true
            statusText = "pensando"
            streamingText = ""
            try {
                // Reveals four words per round. Ten words take three rounds (4, 4, 2), about 84
                // ms.
                val words = fullText.split(" ")
                val shown = StringBuilder()
                var i = 0
                while (i < words.size) {
                    shown.append(if (shown.isEmpty()) "" else " ")
                        .append(words.subList(i, minOf(i + 4, words.size)).joinToString(" "))
                    streamingText = shown.toString()
                    i += 4
                    delay(28)
                }
                // The reply is stored only after the full reveal. The finally block still clears
                // state and persists when cancelled midway.
                conv.messages.add(ChatMessage(role = "assistant", text = fullText))
                conv.updatedAt = System.currentTimeMillis()
            } finally {
                isGenerating = false
                statusText = ""
                streamingText = null
                genJob = null
                persistAll()
            }
        }
    }

    /**
     * Gera a resposta via LlmRepository com o histórico da conversa, as memórias salvas e o modo
     * atual. Em timeout responde localmente; em erro, mostra a falha.
     */
    private fun generateTextReply(conv: Conversation, userText: String) {
        genJob?.cancel()
        userCancelled = false
        isGenerating = true
        statusText = "pensando"
        // The server usage mode takes priority over Create mode when picking the loading phase.
        generationPhase = when {
            store.usageMode == "server" -> GenerationPhase.WAITING_SERVER
            mode == ChatMode.CREATE -> GenerationPhase.DOCUMENT
            else -> GenerationPhase.THINKING
        }
        streamingConversationId = conv.id
        // Memory texts are copied before launch, so edits made while the request runs do not
        // change it.
        val memSnap = memories.map { it.text }
        genJob = scope.launch {
            try {
                statusText = "processando"
                // send and regenerate both leave the current question as the last message, and the
                // question already goes in as userText.
                val history = conv.messages.dropLast(1) // exclui a pergunta atual
                // A blank answer is replaced with a notice naming the provider, so an empty bubble
                // is never stored.
                val result = withTimeout(90_000) { llm.generate(userText, history, mode.key, memSnap) }
                    .ifBlank { " O provedor ${llm.providerName()} devolveu uma resposta vazia. Verifique o modelo e a chave em Configurações > Raciocínio LLM e tente de novo." }
                isGenerating = true
                statusText = "respondendo"
                streamingText = ""
                val shown = StringBuilder()
                val wordsStream = result.split(" ")
                var si = 0
                // Same four-word reveal at 24 ms per round. A 100-word answer takes 25 rounds,
                // about 600 ms.
                while (si < wordsStream.size) {
                    shown.append(if (shown.isEmpty()) "" else " ")
                        .append(wordsStream.subList(si, minOf(si + 4, wordsStream.size)).joinToString(" "))
                    streamingText = shown.toString()
                    si += 4
                    delay(24)
                }
                // Added only after the reveal finishes. A Stop during the reveal reaches the
                // cancellation branch with the partial text still in streamingText.
                conv.messages.add(ChatMessage(role = "assistant", text = result))
                conv.updatedAt = System.currentTimeMillis()
                // Título por IA após a 1ª resposta de uma conversa automática.
                if (conv.titleAuto && conv.messages.count { it.role == "user" } == 1) {
                    generateTitle(conv, userText, result)
                }
                saveAiFiles(conv, result)
                // Modo Criar: extrai códigos e salva em arquivo.
                if (mode == ChatMode.CREATE && "```file:" !in result && "```zip:" !in result) {
                    saveCodeFromReply(conv, result)
                }
            } catch (e: TimeoutCancellationException) {
                // Provedor sem retorno em 90 s — não trava no infinito
                conv.messages.add(ChatMessage(
                    role = "assistant",
                    text = " A resposta do provedor ${llm.providerName()} demorou demais (mais de 90 segundos) e foi interrompida — ele pode estar sobrecarregado ou instável no momento (ex.: erro 503). Tente de novo em alguns instantes. " +
                        "Respondendo localmente por enquanto:\n\n" + OfflineResponder.respond(userText, mode.key, store.displayName, memSnap, store.appLanguage),
                ))
                conv.updatedAt = System.currentTimeMillis()
            } catch (e: CancellationException) {
                // On Stop, the revealed text is kept with an interruption marker. If nothing was
                // revealed yet, no message is added.
                if (userCancelled) {
                    val partial = streamingText
                    if (!partial.isNullOrBlank()) {
                        conv.messages.add(ChatMessage(role = "assistant", text = "$partial\n\n_(geração interrompida)_"))
                    }
                } else if (genJob === coroutineContext[Job]) {
                    // Not when a newer generation took its place (regenerate while this one ran).
                    conv.messages.add(ChatMessage(role = "assistant", text = " A geração foi interrompida antes de concluir. Tente enviar a mensagem de novo."))
                    conv.updatedAt = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                // Falha real de rede/API: jamais cai no gerador local — mostra o erro.
                val detail = e.message ?: e.javaClass.simpleName
                conv.messages.add(ChatMessage(
                    role = "assistant",
                    text = " Erro ao gerar a resposta ($detail). Verifique sua conexão e o provedor/modelo/chave em Configurações > Raciocínio LLM e tente de novo.",
                ))
                conv.updatedAt = System.currentTimeMillis()
            } finally {
                // A newer generation owns these once it has replaced this job.
                if (genJob === coroutineContext[Job]) {
                    isGenerating = false
                    statusText = ""
                    streamingText = null
                    genJob = null
                    userCancelled = false
                    streamingConversationId = null
                }
                // Persists whether or not this job still owns the shared state, so its own
                // appended message is saved.
                persistAll()
            }
        }
    }

    /** Pede ao provedor configurado um título curto (3 a 6 palavras) pelo ASSUNTO da conversa. */
    internal fun generateTitle(conv: Conversation, userText: String, reply: String) {
        scope.launch {
            var title: String? = null
            if (llm.isConfigured()) {
                try {
                    val raw = withTimeoutOrNull(20_000) {
                        llm.generate(
                            "Create a short title of 3 to 6 words, without quotes or a final period, summarizing the SUBJECT of this conversation. Write the title in ${AppLanguages.englishName(store.appLanguage)} (${AppLanguages.speechTag(store.appLanguage)}). User message: \"${userText.take(400)}\". Assistant reply: \"${reply.take(300)}\". Respond ONLY with the title.",
                            emptyList(), "chat", emptyList(),
                        )
                    }
                    // A timeout gives null and keeps the current title. Exceptions do the same
                    // through the catch.
                    if (raw != null) title = TitleSummarizer.cleanLlmTitle(raw)
                } catch (e: Exception) {
                    title = null
                }
            }
            // Cleared even when no title came back, which blocks further automatic titling.
            conv.titleAuto = false // a partir daqui não substitui mais o título automaticamente
            title?.takeIf { it.isNotBlank() }?.let { conv.title = it }
            conv.updatedAt = System.currentTimeMillis()
            persistAll()
        }
    }

    /**
     * Keeps the last segment after either slash and replaces anything but letters, digits, dot,
     * underscore and hyphen. "docs/Meu relatório.md" becomes "Meu_relatório.md", and "../" becomes
     * "arquivo.txt".
     */
    private fun safeFileName(raw: String): String {
        val s = raw.trim().substringAfterLast("/").substringAfterLast("\\")
        return s.replace(Regex("[^\\p{L}\\p{Nd}._-]"), "_").ifBlank { "arquivo.txt" }
    }

    /** Salva um arquivo sugerido pela IA na pasta de gerados do app (lista do app). */
    fun saveAiFile(name: String, content: String, prompt: String = ""): java.io.File? {
        val safe = safeFileName(name)
        val ext = safe.substringAfterLast(".", "").lowercase()
        if (ext in blockedExt) return null // recusa imagens/áudios/vídeos/executáveis
        val dir = store.getGeneratedDir()
        val f = java.io.File(dir, safe)
        try { f.writeText(content) } catch (e: Exception) { return null }
        if (generated.none { it.path == f.absolutePath }) {
            generated.add(0, GeneratedItem(
                name = f.name, path = f.absolutePath, type = "document",
                prompt = prompt,
            ))
        }
        persistAll()
        return f
    }

    /**
     * Cria um .zip a partir de um bloco com marcadores `--- file:CAMINHO/RELATIVO`. Retorna o
     * arquivo gerado ou null se nenhum conteúdo válido. Recusa extensões bloqueadas (consistente
     * com `saveAiFile`).
     */
    fun saveAiZip(name: String, block: String, prompt: String = ""): java.io.File? {
        var safe = safeFileName(name)
        if (!safe.lowercase().endsWith(".zip")) safe += ".zip"
        // Parse do formato "--- file: caminho"
        val entries = mutableListOf<Pair<String, String>>()
        var cur: String? = null
        val buf = StringBuilder()
        // Records the pending entry, if any, and empties the buffer. It is called at each header
        // and once after the loop, so the last entry is kept.
        fun flush() {
            cur?.let { entries.add(it to buf.toString()) }
            buf.setLength(0)
        }
        for (line in block.lines()) {
            val header = Regex("""^---\s*file:(.+)$""").find(line.trim())
            if (header != null) {
                flush()
                cur = header.groupValues[1].trim()
            } else if (cur != null) {
                buf.append(line).append("\n")
            }
        }
        flush()
        // Entry paths use forward slashes, with empty, "." and ".." segments removed.
        // "src/../main.kt" becomes "src/main.kt", and blocked extensions are dropped.
        val cleanEntries = entries.mapNotNull { (n, c) ->
            val norm = n.replace("\\", "/")
                .split("/").filter { it.isNotBlank() && it != ".." && it != "." }.joinToString("/")
            if (norm.isBlank()) return@mapNotNull null
            val ext = norm.substringAfterLast(".", "").lowercase()
            if (ext in blockedExt) return@mapNotNull null
            norm to c
        }
        // When no entries survive, no zip is written and null is returned.
        if (cleanEntries.isEmpty()) return null
        val dir = store.getGeneratedDir()
        val f = java.io.File(dir, safe)
        try {
            java.util.zip.ZipOutputStream(f.outputStream().buffered()).use { zip ->
                cleanEntries.forEach { (entryName, content) ->
                    zip.putNextEntry(java.util.zip.ZipEntry(entryName))
                    // Contents are written as UTF-8. Any write error returns null without listing
                    // the file.
                    zip.write(content.toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                }
            }
        } catch (e: Exception) {
            return null
        }
        if (generated.none { it.path == f.absolutePath }) {
            generated.add(0, GeneratedItem(
                name = f.name, path = f.absolutePath, type = "document",
                prompt = prompt,
            ))
        }
        persistAll()
        return f
    }

    /** Extrai do texto vários blocos ```file:NOME\n…``` / ```zip:NOME\n…``` e salva na biblioteca. */
    internal fun saveAiFiles(conv: Conversation, reply: String) {
        // The name runs up to the newline with no backticks, and the content is matched lazily to
        // the next fence. Each block is saved in order, and their results are ignored.
        val re = Regex("""```(file|zip):([^\n`]+)\n([\s\S]*?)```""")
        re.findAll(reply).forEach { m ->
            val kind = m.groupValues[1]
            val fileName = m.groupValues[2].trim()
            val content = m.groupValues[3]
            if (kind == "zip") saveAiZip(fileName, content, conv.title)
            else saveAiFile(fileName, content, conv.title)
        }
    }

    /** Salva o primeiro bloco ```código``` da resposta como arquivo (não-destrutivo). */
    private fun saveCodeFromReply(conv: Conversation, reply: String) {
        // Takes the first pair of fences. The text up to the first newline is the language tag, so
        // "```python\nprint(1)\n```" saves "print(1)\n" as a .py file.
        val start = reply.indexOf("```")
        if (start < 0) return
        val end = reply.indexOf("```", start + 3)
        if (end < 0) return
        var block = reply.substring(start + 3, end)
        val firstNl = block.indexOf("\n")
        // A fence followed directly by a newline gives firstNl 0, so there is no tag and the block
        // keeps its leading newline as a txt file.
        val lang = if (firstNl > 0) block.substring(0, firstNl).trim() else ""
        block = if (firstNl > 0) block.substring(firstNl + 1) else block
        val ext = when (lang.lowercase()) {
            "kotlin" -> "kt"; "python" -> "py"; "javascript" -> "js"
            "html" -> "html"; "java" -> "java"; else -> "txt"
        }
        val dir = store.getGeneratedDir()
        val f = java.io.File(dir, "codigo_${System.currentTimeMillis()}.$ext")
        f.writeText(block)
        // Not persisted here. The finally block of generateTextReply calls persistAll afterward.
        generated.add(0, GeneratedItem(name = f.name, path = f.absolutePath, type = "code", prompt = conv.title))
    }

    /** Salva a última mensagem da IA como .csv ou .txt. */
    fun saveLastAsFile(conv: Conversation) {
        // Does nothing when the conversation has no assistant message.
        val last = conv.messages.lastOrNull { it.role == "assistant" } ?: return

        // Detecção simples: CSV se a resposta citar "planilha" ou tiver | numa conversa de planilha, senão TXT
        val isCsv = last.text.contains("|") && conv.title.lowercase().contains("planilha") ||
                    last.text.lowercase().contains("planilha")
        scope.launch(Dispatchers.IO) {
            val dir = store.getGeneratedDir()
            val ts = System.currentTimeMillis()
            val file = if (isCsv) {
                val csv = last.text.lines()
                    .filter { it.contains("|") && !it.trim().matches(Regex("[|:\\s-]+")) }
                    .joinToString("\n") { it.trim().removePrefix("|").removeSuffix("|").split("|").map { c -> """"${c.trim().replace("\"", "\"\"")}"""" }.joinToString(",") }
                val f = java.io.File(dir, "planilha_$ts.csv")
                f.writeText(csv); f
            } else {
                val f = java.io.File(dir, "texto_$ts.txt")
                f.writeText(last.text); f
            }
            generated.add(0, GeneratedItem(name = file.name, path = file.absolutePath, type = "export", prompt = conv.title))
            persistAll()
        }
    }

    /** Cancela a geração em andamento (o botão "Parar"). */
    fun cancelGeneration() {
        // The flag is set before cancelling, so the cancellation branch sees it and keeps the
        // partial reply.
        userCancelled = true
        genJob?.cancel()
    }

    /** Regenerar a última resposta da IA. */
    fun regenerate() {
        // Does nothing with no conversation or no user message.
        val conv = current ?: return
        val lastUser = conv.messages.lastOrNull { it.role == "user" } ?: return
        // remove a última resposta da IA, se houver
        if (conv.messages.lastOrNull()?.role == "assistant") {
            conv.messages.removeAt(conv.messages.size - 1)
        }
        persistAll()
        generateTextReply(conv, lastUser.text)
    }

    fun speak(text: String) {
        // Plain speech that leaves speakingId unchanged, so no message shows as speaking.
        scope.launch { voice.speak(text) }
    }

    /** Alterna a leitura em voz alta da mensagem [id]; tocar de novo a interrompe. */
    fun toggleSpeak(id: String, text: String) {
        if (speakingId == id) {
            stopSpeaking()
        } else {
            // Set before speaking. The onSpeechDone hook from init clears it, as does
            // stopSpeaking.
            speakingId = id
            scope.launch { voice.speak(text) }
        }
    }

    /** Interrompe a fala em andamento imediatamente. */
    fun stopSpeaking() {
        voice.stop()
        speakingId = null
    }

    /**
     * Salva a conversa inteira na Biblioteca de Arquivos como txt, md, json ou csv.
     */
    fun exportConversationTo(ctx: Context, conv: Conversation, format: String) {
        // Every format stamps each message with this dd/MM/yyyy HH:mm pattern in the app locale.
        val fmt = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", AppLanguages.localeFor(store.appLanguage))
        fun who(m: ChatMessage) = if (m.role == "user") "Você" else "DalratixBot"
        // Any unknown format falls to plain text but still uses the given format as the file
        // extension.
        val content = when (format) {
            "md" -> "# ${conv.title}\n\n" + conv.messages.joinToString("\n\n") { "**${who(it)}** (${fmt.format(java.util.Date(it.timestamp))}):\n\n${it.text}" }
            "json" -> conv.toJson().toString(2)
            "csv" -> "papel,data,texto\n" + conv.messages.joinToString("\n") { m ->
                listOf(who(m), fmt.format(java.util.Date(m.timestamp)), m.text).joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" }
            }
            else -> conv.title + "\n\n" + conv.messages.joinToString("\n\n") { "[${fmt.format(java.util.Date(it.timestamp))}] ${who(it)}: ${it.text}" }
        }
        // The name is the sanitized title plus a millisecond timestamp, so repeated exports never
        // overwrite each other.
        val f = java.io.File(store.getGeneratedDir(), safeFileName(conv.title) + "_${System.currentTimeMillis()}.$format")
        f.writeText(content)
        generated.add(0, GeneratedItem(name = f.name, path = f.absolutePath, type = "export", prompt = conv.title))
        persistAll()
        android.widget.Toast.makeText(ctx, "Conversa exportada na Biblioteca de Arquivos: ${f.name}", android.widget.Toast.LENGTH_LONG).show()
    }

    /** Salva o texto de uma mensagem como documento na Biblioteca de Arquivos (toque longo no balão). */
    fun convertToDocument(msg: ChatMessage) {
        val title = current?.title.orEmpty()
        // Saved through saveAiFile, so the name is sanitized and a failed write yields null and
        // the error toast.
        val f = saveAiFile(title + "_${System.currentTimeMillis()}.txt", msg.text, title)
        snack(if (f == null) "Não foi possível salvar a mensagem" else "Mensagem salva na Biblioteca de Arquivos: ${f.name}")
    }

    /** Salva um bloco file:/zip: da resposta e devolve (nome, caminho) do arquivo salvo. */
    fun exportArtifact(name: String, content: String, type: String, onSaved: (String, String) -> Unit) {
        val prompt = current?.title.orEmpty()
        // A "zip" type parses the "--- file:" markers, and anything else is saved as one file.
        // onSaved runs only on success.
        val f = if (type == "zip") saveAiZip(name, content, prompt) else saveAiFile(name, content, prompt)
        if (f == null) snack("Não foi possível salvar $name") else onSaved(f.name, f.absolutePath)
    }

    /** Garante que um arquivo já salvo esteja na Biblioteca de Arquivos ([folder]). */
    fun addAttachment(name: String, mime: String?, size: Long?, localPath: String, folder: String) {
        // Deduplicated by path, so the same file is listed once. Nothing is saved when it is
        // already present.
        if (generated.none { it.path == localPath }) {
            generated.add(0, GeneratedItem(name = name, path = localPath, type = "document", prompt = folder))
            persistAll()
        }
    }

    /**
     * Short toast on the controller's context, used for save results.
     */
    fun snack(text: String) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show()
    }

    fun deleteGenerated(item: GeneratedItem) {
        // A failed delete is ignored, and the entry is still removed from the list and the store.
        try { java.io.File(item.path).delete() } catch (_: Exception) {}
        generated.remove(item)
        persistAll()
    }
}
