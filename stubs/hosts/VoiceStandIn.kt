// Stands in for the text-to-speech hosts that VoiceEngine calls: ElevenLabs (api.elevenlabs.io/v1/text-to-speech/
// <voiceId>, xi-api-key), Cartesia (api.cartesia.ai/tts/bytes, X-API-Key or Authorization: Bearer, Cartesia-Version)
// and the app's voice server (voice-api.example/.netlify/functions/voice, no key; answers code "voice_limit" when its
// quota of characters is spent, and a device has none, unpaid, unless a test gives it one). The audio is MP3 computed from the text: silent MPEG-1 Layer III frames
// (44.1 kHz, 128 kbit/s, mono, 417 bytes each), two plus one a character, so the length grows with the text.
package com.dalratix.bot.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class VoiceStandIn : StandIn(ELEVENLABS, CARTESIA, SERVER) {

    /** One spoken text; [voiceId] and [model] are blank when the request named none. */
    data class Speech(val host: String, val voiceId: String, val model: String, val text: String, val language: String)

    /** ElevenLabs and Cartesia keys accepted. */
    val keys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Voice ids known to ElevenLabs and Cartesia. */
    val voices: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Model ids known to ElevenLabs and Cartesia, e.g. "eleven_multilingual_v2", "sonic-3.6". */
    val models: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Characters that the voice server still speaks for this device (a paid plan); none unless a test sets them. */
    @Volatile
    var serverQuota: Int = 0

    /** Every text turned into audio, oldest first. */
    val spoken: MutableList<Speech> = CopyOnWriteArrayList()

    override fun answer(request: Request): Reply = when {
        request.host == ELEVENLABS && request.path.startsWith("/v1/text-to-speech/") -> elevenLabs(request)
        request.host == CARTESIA && request.path == "/tts/bytes" -> cartesia(request)
        request.host == SERVER && request.path == "/.netlify/functions/voice" -> server(request)
        else -> error(request, 404, "Not found: ${request.path}")
    }

    override fun error(request: Request, status: Int, message: String): Reply = when (request.host) {
        ELEVENLABS -> elevenLabsError(status, "error_$status", message)
        else -> Reply.json(status, obj("error" to message, "code" to "http_$status"))
    }

    private fun elevenLabs(request: Request): Reply {
        if (request.header("xi-api-key") !in keys) return elevenLabsError(401, "invalid_api_key", "Invalid API key")
        val voiceId = request.path.removePrefix("/v1/text-to-speech/")
        if (voiceId !in voices) return elevenLabsError(404, "voice_not_found", "A voice with voice_id $voiceId was not found.")
        val body = request.json()
        val model = body.optString("model_id", "eleven_multilingual_v2")
        if (model !in models) return elevenLabsError(400, "model_not_found", "A model with model ID $model does not exist.")
        return audio(Speech(request.host, voiceId, model, body.getString("text"), body.optString("language_code")))
    }

    private fun elevenLabsError(status: Int, code: String, message: String): Reply =
        Reply.json(status, obj("detail" to obj("status" to code, "message" to message)))

    private fun cartesia(request: Request): Reply {
        val key = request.header("X-API-Key") ?: request.header("Authorization")?.removePrefix("Bearer ")
        if (key !in keys) return error(request, 401, "Invalid API key")
        if (request.header("Cartesia-Version") == null) return error(request, 400, "Cartesia-Version header is required")
        val body = request.json()
        val model = body.getString("model_id")
        if (model !in models) return error(request, 400, "Invalid model_id: $model")
        val voiceId = body.getJSONObject("voice").getString("id")
        if (voiceId !in voices) return error(request, 404, "Voice not found: $voiceId")
        if (body.getJSONObject("output_format").getString("container") != "mp3") return error(request, 400, "This stand-in only makes mp3")
        return audio(Speech(request.host, voiceId, model, body.getString("transcript"), body.optString("language")))
    }

    private fun server(request: Request): Reply {
        val body = request.json()
        if (body.optString("deviceId").isBlank()) return error(request, 400, "deviceId ausente.")
        val text = body.getString("text")
        if (text.length > serverQuota) {
            return Reply.json(429, obj("error" to "A cota de voz premium acabou.", "code" to "voice_limit"))
        }
        serverQuota -= text.length
        return audio(Speech(request.host, body.optString("voiceId"), body.optString("provider"), text, body.optString("language")))
    }

    private fun audio(speech: Speech): Reply {
        spoken += speech
        val frames = 2 + speech.text.codePointCount(0, speech.text.length)
        val mp3 = ByteArray(frames * FRAME_BYTES)
        for (frame in 0 until frames) FRAME_HEADER.copyInto(mp3, frame * FRAME_BYTES)
        return Reply(200, mp3, "audio/mpeg")
    }

    companion object {
        const val ELEVENLABS = "api.elevenlabs.io"
        const val CARTESIA = "api.cartesia.ai"
        const val SERVER = "voice-api.example"

        /** MPEG-1 Layer III, no CRC, 128 kbit/s, 44.1 kHz, no padding, mono; zeroed side info and data = silence. */
        private val FRAME_HEADER = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0xC0.toByte())
        private const val FRAME_BYTES = 417
    }
}
