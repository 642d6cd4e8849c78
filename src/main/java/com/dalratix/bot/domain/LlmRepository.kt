/*
 * Sends a chat turn to a language model and returns the reply text, or falls back to a local
 * answer from OfflineResponder. generate() picks the route from AppStore: server mode goes through
 * serverChat() and postJsonRaw(), and keys mode goes through callProvider() to one of three
 * request builders, which all use postJson(). Every route builds the same system prompt and sends
 * at most the last 20 history messages plus the new user text. Both HTTP helpers do blocking I/O
 * on the shared ioExecutor inside a cancellable suspension. Errors from a provider come back as
 * exception messages, and generate() reads them to decide whether to switch model, retry, or
 * answer locally.
 */
package com.dalratix.bot.domain

import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.ChatMessage
import com.dalratix.bot.data.LlmProvider
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

// Repositório de raciocínio LLM. Chama a API do provedor selecionado pelo usuário ou o servidor do DalratixBot;
// sem chave configurada, responde localmente via OfflineResponder.
// Os provedores compatíveis com o formato OpenAI reutilizam openAiCompatible().
class LlmRepository(private val store: AppStore) : ReasoningEngine {

    /**
     * In keys mode this returns the raw provider name stored in AppStore, so it matches the
     * LlmProvider enum names used by callProvider().
     */
    override fun providerName(): String =
        if (store.usageMode == "server") "Servidor DalratixBot" else store.llmProvider

    /**
     * Server mode always yields false here, but generate() checks for server mode before it checks
     * this.
     */
    override fun isConfigured(): Boolean =
        store.usageMode == "keys" && store.apiKey(store.llmProvider).isNotBlank()

    /**
     * The prompt is rebuilt on every call from current AppStore values, so a change to the
     * language or display name takes effect on the next message. Memories are joined with "; ", so
     * ["likes tea", "has a cat"] becomes "likes tea; has a cat". With no memories, the whole
     * memory block and its rule are left out.
     */
    private fun systemPrompt(mode: String, memories: List<String>): String {
        val name = store.displayName
        val languageName = AppLanguages.englishName(store.appLanguage)
        val languageTag = AppLanguages.speechTag(store.appLanguage)
        val base = StringBuilder("You are DalratixBot, a multimodal personal AI assistant. Always respond in $languageName (BCP-47: $languageTag), the language selected in Settings, unless the user explicitly asks for another language or a translation. Be useful and clear, using Markdown when it helps.")
        base.append(" ").append(DateTimeTools.contextText())
        base.append(" The app can also read current weather, the Android calendar, and Gmail when the user has authorized those features; explicit requests for them are handled by app tools before reaching you.")
        if (name.isNotBlank()) base.append(" Address the person as \"${name}\".")
        if (mode == "create") {
            base.append(" PROGRAMMING/CREATE MODE: prioritize complete, working code in code blocks, scripts, automations and generated files (spreadsheets, documents). Briefly explain before/after the code.")
        }
        base.append(" FILE CREATION: when the person asks for a downloadable file (txt, md, csv, html, code, etc.), reply with the full content inside a ```file:name.ext block; the app turns it into a downloadable file saved in the File Library. For several files or a ZIP, use one ```zip:name.zip block with each file separated by a line '--- file:path/name.ext'. Use simple names without spaces. Briefly explain outside the block. Never create image or audio files.")
        base.append(" The app has no image-creation or audio-creation feature and cannot generate image or audio files; if asked to create one, say that clearly instead of claiming it was created.")
        if (memories.isNotEmpty()) {
            base.append(" Persistent memories about the person (silent context only): ${memories.joinToString("; ")}. MEMORY RULE: these memories are silent background context. Use a memory only when it is directly relevant to the current question, mention at most the relevant item naturally, and never list or recite all memories unprompted. Only if the person explicitly asks what you remember or what is saved in memory may you summarize them.")
        }
        return base.toString()
    }

    /** Migra um modelo salvo que foi descontinuado pelo provedor para o substituto vigente. */
    private fun migrateModel(provider: LlmProvider, saved: String): String =
        AppStore.retiredReplacement(provider.name, saved) ?: saved.trim()

    // Falhas transitórias (timeout, HTTP 503/429) merecem uma nova tentativa.
    private fun isTransient(e: Exception): Boolean {
        // These checks match the "HTTP <code>" prefix that postJson() puts in its exception
        // message. For example, "HTTP 429: rate limited" counts as transient.
        if (e is SocketTimeoutException) return true
        val m = e.message ?: return false
        return "HTTP 503" in m || "HTTP 429" in m
    }

    private fun isModelNotFound(e: Exception): Boolean {
        val m = e.message ?: return false
        // A bare 404 is not enough; the body text must also mention the model or a not-found code,
        // so a 404 for some other cause is not treated as a bad model.
        return "HTTP 404" in m && (m.contains("model", ignoreCase = true) || m.contains("not_found", ignoreCase = true) || "NOT_FOUND" in m)
    }

    private fun isModelNameFormatError(e: Exception): Boolean {
        val m = e.message ?: return false
        // && binds tighter than ||, so this reads as HTTP 400 AND (the "unexpected model name
        // format" text OR (INVALID_ARGUMENT AND "model")).
        return "HTTP 400" in m && (m.contains("unexpected model name format", ignoreCase = true) || "INVALID_ARGUMENT" in m && m.contains("model", ignoreCase = true))
    }


    /**
     * The when covers every LlmProvider value, and each branch reads the API key by the enum's
     * name. The three chat-completions endpoints share one body format, while CLAUDE and GEMINI
     * need their own request and response shapes.
     */
    private suspend fun callProvider(provider: LlmProvider, model: String, userText: String, history: List<ChatMessage>, mode: String, memories: List<String>): String = when (provider) {
        LlmProvider.CHATGPT -> openAiCompatible("https://api.openai.com/v1/chat/completions", store.apiKey("CHATGPT"), model, userText, history, mode, memories, null)
        LlmProvider.GROQ -> openAiCompatible("https://api.groq.com/openai/v1/chat/completions", store.apiKey("GROQ"), model, userText, history, mode, memories, null)
        LlmProvider.CLAUDE -> anthropic(store.apiKey("CLAUDE"), model, userText, history, mode, memories)
        LlmProvider.GEMINI -> gemini(store.apiKey("GEMINI"), model, userText, history, mode, memories)
        LlmProvider.MUSE -> openAiCompatible("https://api.meta.ai/v1/chat/completions", store.apiKey("MUSE"), model, userText, history, mode, memories, null)
    }

    override suspend fun generate(userText: String, history: List<ChatMessage>, mode: String, memories: List<String>): String {
        try {
            // No modo servidor, a conversa vai para o servidor do DalratixBot.
            if (store.usageMode == "server") return serverChat(userText, history, mode, memories)
            if (!isConfigured()) return OfflineResponder.respond(userText, mode, store.displayName, memories, store.appLanguage)
            // An unknown stored provider name makes valueOf throw IllegalArgumentException, which
            // the outer catch turns into the warning plus a local answer.
            val provider = LlmProvider.valueOf(store.llmProvider)
            // The saved model is read twice, here and on the next line; the store is written only
            // when migration actually changed the name.
            var model = migrateModel(provider, store.model(provider.name, provider.defaultModel))
            // Migra silenciosamente um modelo salvo que foi descontinuado pelo provedor.
            if (model != store.model(provider.name, provider.defaultModel)) store.setModel(provider.name, model)

            // Each flag can fire once, so a turn makes at most three calls. For example, 404 model
            // error → fallback model, then 503 → retry after 2 s, then any failure is thrown.
            var fallbackTried = false
            var retried = false  // no máximo uma nova tentativa, em erro transitório
            while (true) {
                try {
                    val result = callProvider(provider, model, userText, history, mode, memories)
                    // A blank reply is neither a model error nor transient, so it falls straight
                    // through to the outer catch.
                    if (result.isBlank()) throw RuntimeException("resposta vazia do provedor")
                    return result
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a cancelled request ends the coroutine
                    // instead of producing a fallback reply; on the JVM, kotlinx's
                    // CancellationException is this same class.
                    throw e
                } catch (e: Exception) {
                    // The fallback is skipped if it is already the current model, which avoids
                    // retrying the same name. It is saved, so later turns start with it.
                    if ((isModelNotFound(e) || isModelNameFormatError(e)) && !fallbackTried && provider.fallbackModel != model) {
                        fallbackTried = true
                        model = provider.fallbackModel
                        store.setModel(provider.name, model)
                        continue
                    }
                    // Anything that is not transient, or a second transient failure, is thrown to
                    // the outer catch; delay() can be cancelled during the 2 s wait.
                    if (!isTransient(e) || retried) throw e
                    retried = true
                    delay(2000)
                }
            }
        } catch (e: CancellationException) {
            // This also covers cancellation thrown from serverChat(), which runs outside the retry
            // loop.
            throw e
        } catch (e: Exception) {
            // No modo servidor não há resposta local; só avisa da falha.
            if (store.usageMode == "server") {
                // This catches exceptions from serverChat(), such as network failures or a 2xx
                // response without text. Error statuses are turned into messages inside
                // serverChat() and never reach here.
                return "Não consegui falar com o servidor do DalratixBot agora. Confira sua conexão e tente de novo em instantes."
            }
            // The exception text is shown to the user, for example "HTTP 401: …" from postJson(),
            // followed by a local answer so the turn is not empty.
            return "⚠ Não consegui falar com o provedor ${providerName()} agora (${e.message ?: "erro de rede"}). Verifique a chave, o modelo e sua conexão em Configurações > Raciocínio LLM. Respondendo localmente por enquanto:\n\n" +
                OfflineResponder.respond(userText, mode, store.displayName, memories, store.appLanguage)
        }
    }

    /**
     * Chat pelo servidor do DalratixBot. Guarda plano, limite e saldo que o servidor devolver.
     * Respostas de erro do servidor viram mensagem amigável, não exceção.
     */
    private suspend fun serverChat(userText: String, history: List<ChatMessage>, mode: String, memories: List<String>): String {
        val messages = JSONArray()
        // Histórico curto: só as últimas 20 mensagens.
        for (msg in history.takeLast(20)) {
            // Any role other than "assistant" is sent as "user", so at most 21 messages go out: 20
            // from history plus the new one.
            messages.put(JSONObject().put("role", if (msg.role == "assistant") "assistant" else "user").put("content", msg.text))
        }
        messages.put(JSONObject().put("role", "user").put("content", userText))
        // No auth header is sent to this endpoint; the deviceId field is the only identifier in
        // the request.
        val body = JSONObject()
            .put("deviceId", store.deviceId)
            .put("language", AppLanguages.speechTag(store.appLanguage))
            .put("system", systemPrompt(mode, memories))
            .put("messages", messages)

        // Lê o status HTTP sem jogar exceção em não-2xx.
        val (status, res) = postJsonRaw("https://assistant-backend.example/.netlify/functions/chat", emptyMap(), body)
        // The quota fields are stored before the status is checked, so an error response can still
        // update them. An explicit JSON null is stored as -1, and a missing key keeps the old
        // value. For example, {"limit":null,"remaining":5} gives limit -1 and remaining 5.
        if (res.has("plan")) store.serverPlan = res.optString("plan", "free")
        if (res.has("limit")) store.serverLimit = if (res.isNull("limit")) -1 else res.optLong("limit", -1)
        if (res.has("remaining")) store.serverRemaining = if (res.isNull("remaining")) -1 else res.optLong("remaining", -1)

        if (status in 200..299) {
            // A 2xx response with a missing or blank "reply" throws, so generate() shows the
            // server failure message.
            return res.optString("reply").ifBlank { throw RuntimeException("O servidor do DalratixBot respondeu sem texto. Tente de novo.") }
        }
        if (res.optString("code") == "server_not_configured") {
            return "O modo servidor ainda não foi ativado. Por enquanto, use suas próprias chaves de API em Configurações > Como você quer usar."
        }
        // For any other non-2xx status, the server's own "error" text is shown if present.
        return res.optString("error").ifBlank { "O servidor do DalratixBot não conseguiu responder agora. Tente de novo em instantes." }
    }

    // POST que devolve (status HTTP, corpo JSON) sem exceção em não-2xx.
    private suspend fun postJsonRaw(url: String, headers: Map<String, String>, body: JSONObject): Pair<Int, JSONObject> {
        // Both HTTP helpers use a 10 s connect timeout and a 30 s read timeout. A read timeout
        // surfaces as SocketTimeoutException, which isTransient() treats as retryable.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/json")
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        return try {
            // The blocking write and read run on ioExecutor, so the calling coroutine's thread is
            // not held. Cancelling disconnects the connection, which makes the blocked worker
            // fail.
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation {
                    try { conn.disconnect() } catch (_: Exception) {}
                }
                ioExecutor.execute {
                    try {
                        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                        val code = conn.responseCode
                        // errorStream can be null for some error responses; the body then reads as
                        // empty.
                        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                            ?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { reader -> reader.readText() } }
                            .orEmpty()
                        // A body that is not JSON, or is empty, becomes an empty object, so the
                        // caller still gets the status code with no fields.
                        val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                        // The resume callback disconnects if cancellation wins the race right
                        // after resume. The isActive check avoids resuming a continuation that was
                        // already cancelled.
                        if (cont.isActive) cont.resume(code to json) { try { conn.disconnect() } catch (_: Exception) {} }
                    } catch (e: Exception) {
                        if (cont.isActive) cont.resumeWithException(e)
                    } finally {
                        // The body has been fully read into memory by this point, so disconnecting
                        // here releases the connection whatever the outcome.
                        try { conn.disconnect() } catch (_: Exception) {}
                    }
                }
            }
        } catch (e: CancellationException) {
            // This disconnect covers cancellation that arrives while suspended, before the worker
            // finishes.
            try { conn.disconnect() } catch (_: Exception) {}
            throw e
        }
    }

    /**
     * Unlike postJsonRaw(), this turns any non-2xx status into an exception, and the message
     * format is what the error classifiers in this class parse.
     */
    private suspend fun postJson(url: String, headers: Map<String, String>, body: JSONObject): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/json")
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        return try {
            // A rede roda no pool próprio; cancelar a coroutine derruba a conexão.
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation {
                    try { conn.disconnect() } catch (_: Exception) {}
                }
                ioExecutor.execute {
                    try {
                        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                        val code = conn.responseCode
                        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                            ?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { reader -> reader.readText() } }
                            .orEmpty()
                        // Only the first 300 characters of the error body are kept, enough for the
                        // classifiers to find words such as "model" or "NOT_FOUND".
                        if (code !in 200..299) throw RuntimeException("HTTP $code: ${text.take(300)}")
                        // A 2xx body that is not valid JSON makes JSONObject throw here, and the
                        // catch below turns that into resumeWithException.
                        if (cont.isActive) cont.resume(JSONObject(text)) { try { conn.disconnect() } catch (_: Exception) {} }
                    } catch (e: Exception) {
                        if (cont.isActive) cont.resumeWithException(e)
                    } finally {
                        try { conn.disconnect() } catch (_: Exception) {}
                    }
                }
            }
        } catch (e: CancellationException) {
            try { conn.disconnect() } catch (_: Exception) {}
            throw e
        }
    }


    private suspend fun openAiCompatible(endpoint: String, key: String, model: String, userText: String, history: List<ChatMessage>, mode: String, memories: List<String>, extra: String?): String {
        val messages = JSONArray().apply {
            // In this format the system prompt is the first message and the new user text is the
            // last.
            put(JSONObject().put("role", "system").put("content", systemPrompt(mode, memories)))
            history.takeLast(20).forEach { put(JSONObject().put("role", if (it.role == "assistant") "assistant" else "user").put("content", it.text)) }
            put(JSONObject().put("role", "user").put("content", userText))
        }
        val body = JSONObject().put("model", model).put("messages", messages)
        // The key goes in a Bearer Authorization header; a blank key never gets here because
        // isConfigured() requires a non-blank key.
        val res = postJson(endpoint, mapOf("Authorization" to "Bearer $key"), body)
        val choices = res.optJSONArray("choices") ?: throw RuntimeException("resposta inesperada da API: ${res.toString().take(200)}")
        if (choices.length() == 0) throw RuntimeException("a API não retornou nenhuma resposta (choices vazio)")
        // Only the first choice is read; a missing message or content counts as blank and throws.
        return choices.getJSONObject(0).optJSONObject("message")?.optString("content").orEmpty()
            .ifBlank { throw RuntimeException("a API retornou conteúdo vazio") }
    }

    private suspend fun anthropic(key: String, model: String, userText: String, history: List<ChatMessage>, mode: String, memories: List<String>): String {
        val messages = JSONArray().apply {
            history.takeLast(20).forEach { put(JSONObject().put("role", if (it.role == "assistant") "assistant" else "user").put("content", it.text)) }
            put(JSONObject().put("role", "user").put("content", userText))
        }
        // Here the system prompt is a top-level field, not a message, and the reply is capped at
        // 2048 tokens.
        val body = JSONObject().put("model", model).put("max_tokens", 2048).put("system", systemPrompt(mode, memories)).put("messages", messages)
        val res = postJson("https://api.anthropic.com/v1/messages", mapOf("x-api-key" to key, "anthropic-version" to "2023-06-01"), body)
        val content = res.optJSONArray("content") ?: throw RuntimeException("resposta inesperada do Claude: ${res.toString().take(200)}")
        val sb = StringBuilder()
        // Only blocks with type "text" are joined; other block types are skipped.
        for (i in 0 until content.length()) {
            val block = content.getJSONObject(i)
            if (block.optString("type") == "text") sb.append(block.optString("text"))
        }
        return sb.toString().ifBlank { throw RuntimeException("o Claude retornou conteúdo vazio") }
    }

    // Gemini (Google). A chave vai no header x-goog-api-key, e não na query string.
    // O system prompt entra como um primeiro turno "user"/"model".
    private suspend fun gemini(key: String, model: String, userText: String, history: List<ChatMessage>, mode: String, memories: List<String>): String {
        val contents = JSONArray().apply {
            // The system prompt is sent as the first user turn and answered by a fixed model turn,
            // so real history always starts after a completed exchange. History roles map
            // "assistant" to "model".
            put(JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", systemPrompt(mode, memories)))))
            put(JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", "Entendido."))))
            history.takeLast(20).forEach {
                put(JSONObject().put("role", if (it.role == "assistant") "model" else "user").put("parts", JSONArray().put(JSONObject().put("text", it.text))))
            }
            put(JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", userText))))
        }
        val body = JSONObject().put("contents", contents)
        // The model name goes into the URL path, so it is first passed through
        // AppStore.normalizeModel.
        val cleanModel = AppStore.normalizeModel("GEMINI", model)
        val endpoint = "https://generativelanguage.googleapis.com/v1beta/models/$cleanModel:generateContent"
        val res = postJson(endpoint, mapOf("x-goog-api-key" to key), body)
        val candidates = res.optJSONArray("candidates") ?: throw RuntimeException("resposta inesperada do Gemini: ${res.toString().take(200)}")
        // An empty list is reported separately from a missing one.
        if (candidates.length() == 0) throw RuntimeException("o Gemini não retornou candidatos (possível bloqueio de conteúdo)")
        val parts = candidates.getJSONObject(0).optJSONObject("content")?.optJSONArray("parts")
            ?: throw RuntimeException("o Gemini retornou uma resposta sem conteúdo")
        val sb = StringBuilder()
        // All parts of the first candidate are joined; a part without text adds an empty string.
        for (i in 0 until parts.length()) sb.append(parts.getJSONObject(i).optString("text"))
        return sb.toString().ifBlank { throw RuntimeException("o Gemini retornou conteúdo vazio") }
    }
    companion object {
        // Pool único de threads daemon, compartilhado entre todas as instâncias.
        private val ioExecutor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    }
}
