// Stands in for the LLM providers that LlmRepository calls: OpenAI-style chat completions (api.openai.com,
// api.groq.com/openai, api.meta.ai), Anthropic messages (api.anthropic.com), Gemini generateContent
// (generativelanguage.googleapis.com) and the app's server chat (assistant-backend.example/.netlify/functions/chat).
// Each checks the key as its host does (Bearer, x-api-key + anthropic-version, x-goog-api-key; the server chat
// has none) and the model name, and answers from the prompt it got: by default [LlmStandIn.echo].
package com.dalratix.bot.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class LlmStandIn : StandIn(OPENAI, GROQ, MUSE, ANTHROPIC, GEMINI, SERVER) {

    /** One prompt as a provider received it; Gemini has no system field (the app sends it as the first turn). */
    data class Prompt(val host: String, val model: String, val system: String, val turns: List<Turn>) {
        val lastUserText: String get() = turns.lastOrNull { it.role == "user" }?.text.orEmpty()
    }

    data class Turn(val role: String, val text: String)

    /** API keys that the providers accept. */
    val keys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Model names that the providers know; any other gets the provider's "model not found". */
    val models: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Every prompt answered, oldest first. */
    val prompts: MutableList<Prompt> = CopyOnWriteArrayList()

    /** Computes the reply text from the prompt; a test may set its own (e.g. one that writes a file block). */
    @Volatile
    var reply: (Prompt) -> String = ::echo

    /** Server chat: false answers code "server_not_configured". */
    @Volatile
    var serverConfigured: Boolean = true

    @Volatile
    var serverPlan: String = "free"

    /** Server chat replies per device; null means unlimited. */
    @Volatile
    var serverLimit: Long? = 20

    /** Server chat replies used so far, by deviceId. */
    val serverUsed: MutableMap<String, Long> = ConcurrentHashMap()

    override fun answer(request: Request): Reply = when {
        request.host == SERVER && request.path == "/.netlify/functions/chat" -> serverChat(request)
        request.host in listOf(OPENAI, MUSE) && request.path == "/v1/chat/completions" -> openAi(request)
        request.host == GROQ && request.path == "/openai/v1/chat/completions" -> openAi(request)
        request.host == ANTHROPIC && request.path == "/v1/messages" -> anthropic(request)
        request.host == GEMINI && request.path.startsWith("/v1beta/models/") && request.path.endsWith(":generateContent") -> gemini(request)
        else -> error(request, 404, "Unknown path ${request.path}")
    }

    override fun error(request: Request, status: Int, message: String): Reply = when (request.host) {
        ANTHROPIC -> Reply.json(status, obj("type" to "error", "error" to obj("type" to anthropicType(status), "message" to message)))
        GEMINI -> googleError(status, message)
        SERVER -> Reply.json(status, obj("error" to message, "code" to "http_$status"))
        else -> Reply.json(status, obj("error" to obj("message" to message, "type" to "invalid_request_error", "code" to openAiCode(status))))
    }

    private fun openAi(request: Request): Reply {
        if (request.header("Authorization")?.removePrefix("Bearer ") !in keys) return error(request, 401, "Incorrect API key provided.")
        val body = request.json()
        val model = body.getString("model")
        if (model !in models) return error(request, 404, "The model `$model` does not exist or you do not have access to it.")
        val (system, turns) = turns(body.getJSONArray("messages")) { it.getString("content") }.partition { it.role == "system" }
        val text = answerText(Prompt(request.host, model, system.joinToString("\n") { it.text }, turns))
        val choice = obj("index" to 0, "message" to obj("role" to "assistant", "content" to text), "finish_reason" to "stop")
        val id = "chatcmpl-${prompts.size}"
        return Reply.json(obj("id" to id, "object" to "chat.completion", "model" to model, "choices" to JSONArray().put(choice)))
    }

    private fun anthropic(request: Request): Reply {
        if (request.header("x-api-key") !in keys) return error(request, 401, "invalid x-api-key")
        if (request.header("anthropic-version") == null) return error(request, 400, "anthropic-version: header is required")
        val body = request.json()
        val model = body.getString("model")
        if (!body.has("max_tokens")) return error(request, 400, "max_tokens: Field required")
        if (model !in models) return error(request, 404, "model: $model")
        val turns = turns(body.getJSONArray("messages")) { it.getString("content") }
        val text = answerText(Prompt(request.host, model, body.optString("system"), turns))
        val content = JSONArray().put(obj("type" to "text", "text" to text))
        val id = "msg_${prompts.size}"
        return Reply.json(obj("id" to id, "type" to "message", "role" to "assistant", "model" to model, "content" to content, "stop_reason" to "end_turn"))
    }

    private fun gemini(request: Request): Reply {
        if (request.header("x-goog-api-key") !in keys) return error(request, 400, "API key not valid. Please pass a valid API key.")
        val model = request.path.removePrefix("/v1beta/models/").removeSuffix(":generateContent")
        if (!model.matches(Regex("[a-z0-9][a-z0-9.-]*"))) return error(request, 400, "* GenerateContentRequest.model: unexpected model name format")
        if (model !in models) return error(request, 404, "models/$model is not found for API version v1beta.")
        val turns = turns(request.json().getJSONArray("contents")) { turn ->
            val parts = turn.getJSONArray("parts")
            (0 until parts.length()).joinToString("") { parts.getJSONObject(it).optString("text") }
        }
        val text = answerText(Prompt(request.host, model, "", turns.map { if (it.role == "model") it.copy(role = "assistant") else it }))
        val content = obj("role" to "model", "parts" to JSONArray().put(obj("text" to text)))
        return Reply.json(obj("candidates" to JSONArray().put(obj("content" to content, "finishReason" to "STOP"))))
    }

    private fun serverChat(request: Request): Reply {
        if (!serverConfigured) return Reply.json(503, obj("error" to "O servidor ainda não foi configurado.", "code" to "server_not_configured"))
        val body = request.json()
        val device = body.optString("deviceId")
        if (device.isBlank()) return Reply.json(400, obj("error" to "deviceId ausente.", "code" to "bad_request"))
        val limit = serverLimit
        val used = serverUsed[device] ?: 0L
        if (limit != null && used >= limit) {
            val error = "Você atingiu o limite de mensagens do seu plano."
            return Reply.json(429, obj("plan" to serverPlan, "limit" to limit, "remaining" to 0, "error" to error, "code" to "limit_reached"))
        }
        serverUsed[device] = used + 1
        val turns = turns(body.getJSONArray("messages")) { it.getString("content") }
        val text = answerText(Prompt(request.host, "server", body.optString("system"), turns))
        return Reply.json(obj("plan" to serverPlan, "limit" to limit, "remaining" to limit?.let { it - used - 1 }, "reply" to text))
    }

    private fun answerText(prompt: Prompt): String {
        prompts += prompt
        return reply(prompt)
    }

    private fun turns(array: JSONArray, text: (JSONObject) -> String): List<Turn> =
        (0 until array.length()).map { array.getJSONObject(it) }.map { Turn(it.getString("role"), text(it)) }

    private fun anthropicType(status: Int): String = mapOf(
        400 to "invalid_request_error", 401 to "authentication_error", 404 to "not_found_error", 429 to "rate_limit_error",
        529 to "overloaded_error",
    )[status] ?: "api_error"

    private fun openAiCode(status: Int): String =
        mapOf(401 to "invalid_api_key", 404 to "model_not_found", 429 to "rate_limit_exceeded")[status] ?: "server_error"

    companion object {
        const val OPENAI = "api.openai.com"
        const val GROQ = "api.groq.com"
        const val MUSE = "api.meta.ai"
        const val ANTHROPIC = "api.anthropic.com"
        const val GEMINI = "generativelanguage.googleapis.com"
        const val SERVER = "assistant-backend.example"

        /**
         * The default reply: the last user text echoed in a fixed sentence, with the count of earlier turns and the
         * length of the system prompt, e.g. `Echo from gpt-4o-mini: "olá" (2 earlier turns, system prompt 1234 chars)`.
         */
        fun echo(prompt: Prompt): String = "Echo from ${prompt.model}: \"${prompt.lastUserText}\" " +
            "(${prompt.turns.size - 1} earlier turns, system prompt ${prompt.system.length} chars)"
    }
}
