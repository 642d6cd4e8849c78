package com.dalratix.bot.voice

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.widget.Toast
import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Voz da robô. Estratégia em camadas:
 *  1) serverPremium (usageMode=="server"): chama a function `voice` do backend.
 *  2) Chave do usuário: fala DIRETO com a ElevenLabs/Cartesia.
 *  3) Fallback: voz nativa do Android (TextToSpeech). Nunca fica muda.
 *
 * `speakAndWait` espera a fala REALMENTE terminar,
 * usando onDone real do TTS nativo e completion do MediaPlayer (premium).
 */
class VoiceEngine(private val context: Context, private val store: AppStore) {

    private var tts: TextToSpeech? = null
    @Volatile private var ready = false

    private var player: MediaPlayer? = null
    /**
     * Every speak() and stop() bumps this counter. Async work compares it with the value it
     * captured so stale network results never play over newer speech.
     */
    @Volatile private var sessionSeq = 0
    @Volatile var isSpeaking = false
        private set
    /** Motivo legível se a voz premium falhou e caiu pra voz do aparelho. Null = ok. */
    @Volatile var lastProviderError: String? = null
        private set
    var onSpeechDone: (() -> Unit)? = null

    // Sinal de "fala terminou" que speakAndWait espera de verdade.
    private var doneSignal: CompletableDeferred<Unit>? = null

    private fun applyTtsLanguage() {
        val engine = tts ?: return
        when (engine.setLanguage(AppLanguages.localeFor(store.appLanguage))) {
            // Falls back to the device locale when the app language has no TTS data.
            TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED ->
                engine.setLanguage(Locale.getDefault())
        }
    }

    fun init() {
        // Idempotent. shutdown() nulls tts so a later init() builds a fresh engine.
        if (tts != null) return
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                applyTtsLanguage()
                tts?.setSpeechRate(SPEECH_RATE)
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) { isSpeaking = true }
                    override fun onDone(utteranceId: String?) { finishSpeech() }
                    @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) { finishSpeech() }
                    override fun onError(utteranceId: String?, errorCode: Int) { finishSpeech() }
                })
                // ready is set only after a successful init and the listener is installed.
                ready = true
            }
        }
    }

    /**
     * Each step is guarded separately so one failure does not skip releasing the player. This does
     * not complete doneSignal.
     */
    private fun stopAudioOnly() {
        try { tts?.stop() } catch (_: Exception) {}
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
    }

    private fun finishSpeech() {
        isSpeaking = false
        // Completes the pending wait at most once, then drops it so a later completion cannot
        // reach it.
        doneSignal?.let { if (!it.isCompleted) it.complete(Unit) }
        doneSignal = null
        onSpeechDone?.invoke()
    }

    /** Fala e volta assim que fala; mas isSpeaking fica true até a fala REALMENTE acabar. */
    suspend fun speak(text: String) {
        if (text.isBlank()) return
        sessionSeq++
        val mySession = sessionSeq
        stopAudioOnly()
        // Set before any network call so speakAndWait sees speech as in progress while audio is
        // fetched.
        isSpeaking = true

        var played = false
        if (store.usageMode == "server") {
            played = try { speakViaServerPremium(text, mySession) } catch (_: Exception) { false }
        } else {
            val voices = store.loadVoices()
            // Prefers the chosen voice, else the first saved voice of the selected provider.
            val active = voices.find { it.id == store.activeVoiceId } ?: voices.find { it.provider == store.voiceProvider }
            val provider = active?.provider ?: store.voiceProvider
            val key = store.voiceApiKey(provider)
            // Without a key or a voice, played stays false and speech goes to the device TTS.
            if (key.isNotBlank() && active != null) {
                played = try { speakViaProvider(provider, key, active.voiceId, text, mySession) } catch (_: Exception) { false }
            }
        }
        // A newer speak() or stop() ran while the network call was pending. Falling back to local
        // TTS here would talk over it.
        if (sessionSeq != mySession) return
        if (!played) speakLocal(text, mySession)
    }

    /**
     * Fala e só retorna quando a fala terminou DE VERDADE.
     * Usa onDone real do TTS nativo e completion do MediaPlayer (premium). Tem um teto de
     * segurança caso o motor nunca avise.
     */
    suspend fun speakAndWait(text: String) {
        val wait = CompletableDeferred<Unit>()
        doneSignal = wait
        speak(text)
        // A false isSpeaking here means finishSpeech already ran (for example, the TTS queue
        // rejected the text) or nothing started. Awaiting would just sit until the cap.
        if (!isSpeaking) { doneSignal = null; return }
        // Teto generoso: ~130ms/char + margem, mas nunca preso para sempre.
        val maxMs = (text.length * 130L + 6000L).coerceIn(8000L, 90000L)
        val done = withTimeoutOrNull(maxMs) { wait.await() }
        // Only clear the signal if it is still ours. A later speakAndWait may have installed its
        // own.
        if (doneSignal === wait) doneSignal = null
        if (done == null) stopAudioOnly() // estourou o teto: para o áudio, não trava
        isSpeaking = false
    }

    private suspend fun speakLocal(text: String, mySession: Int) {
        init()
        var i = 0
        // Polls up to 30 × 100 ms for the asynchronous init callback to report ready.
        while (!ready && i < 30) { delay(100); i++ } // até ~3s pro TTS ficar pronto
        if (sessionSeq != mySession) return
        val engine = tts
        if (engine == null) { finishSpeech(); return }
        applyTtsLanguage()
        // Millisecond timestamp used as the utterance id.
        val id = "dalratix_utterance_${System.currentTimeMillis()}"
        // Se a fila rejeitar (ERROR), não há onDone/onError para chamar — sem isso
        // qualquer speakAndWait ficaria esperando a fala terminar até o teto.
        val result = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
        if (result == TextToSpeech.ERROR) finishSpeech()
    }

    private suspend fun speakViaServerPremium(text: String, mySession: Int): Boolean = withContext(Dispatchers.IO) {
        val voices = store.loadVoices()
        val active = voices.find { it.id == store.activeVoiceId }
        val body = JSONObject()
            .put("deviceId", store.deviceId)
            .put("text", text.take(1500))
            .put("language", AppLanguages.speechTag(store.appLanguage))
        if (active != null) { body.put("provider", active.provider.lowercase()); body.put("voiceId", active.voiceId) }

        val conn = (URL("https://voice-api.example/.netlify/functions/voice").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 25000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            if (code !in 200..299) {
                // Se foi a cota de voz, avisa 1x/dia e cai pra a voz do aparelho.
                val err = try {
                    conn.errorStream?.readBytes()?.toString(Charsets.UTF_8).orEmpty()
                } catch (_: Exception) { "" }
                // The quota toast shows at most once per calendar day per process, because the day
                // lives only in memory.
                if (err.contains("voice_limit") || err.contains("voice_quota_exhausted")) {
                    lastProviderError = "A cota de voz premium acabou por enquanto. Usando a voz do seu aparelho."
                    val today = LocalDate.now().toString()
                    if (voiceQuotaNoticeDay != today) {
                        voiceQuotaNoticeDay = today
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, lastProviderError, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                return@withContext false
            }
            val bytes = conn.inputStream.readBytes()
            // Responses under 500 bytes are treated as non-audio, and the caller falls back to the
            // device voice.
            if (bytes.size < 500) return@withContext false
            val f = File(context.cacheDir, "dalratix_tts_premium.mp3")
            f.writeBytes(bytes)
            // Checked again on Main because stop() may run between the file write and the switch
            // to Main.
            if (sessionSeq != mySession) return@withContext false
            withContext(Dispatchers.Main) {
                if (sessionSeq != mySession) return@withContext
                // Release the previous player before replacing it so it does not leak or keep
                // playing.
                try { player?.release() } catch (_: Exception) {}
                player = MediaPlayer().apply {
                    try {
                        setDataSource(f.absolutePath)
                        setOnCompletionListener { finishSpeech() }
                        setOnErrorListener { _, _, _ -> finishSpeech(); true }
                        // prepare() is synchronous, and the file was fully written before this block.
                        prepare(); start()
                    } catch (e: Exception) { release(); throw e }
                }
            }
            lastProviderError = null
            true
        } catch (_: Exception) {
            false
        } finally { conn.disconnect() }
    }

    private suspend fun speakViaProvider(provider: String, rawKey: String, voiceId: String, text: String, mySession: Int): Boolean = withContext(Dispatchers.IO) {
        // Strips any whitespace from the key, such as spaces or newlines picked up when it was
        // pasted.
        val key = rawKey.filter { !it.isWhitespace() }
        val attempts = ArrayDeque<Pair<String, Boolean>>()
        // Each entry is (model, useBearer). The ElevenLabs body never reads the model, so it gets
        // an empty one.
        attempts.add((if (provider == "Cartesia") "sonic-3.6" else "") to false)
        var triedBearer = false
        var triedLatest = false
        var lastStatus = 0

        // The queue only grows through one Bearer retry and one sonic-latest retry, so there are
        // at most three requests.
        while (attempts.isNotEmpty()) {
            val (model, bearerAuth) = attempts.removeFirst()
            val (urlStr, headers, body) = if (provider == "Cartesia") {
                val cartesiaHeaders = if (bearerAuth) {
                    mapOf("Authorization" to "Bearer $key", "Cartesia-Version" to "2026-08-14", "Content-Type" to "application/json")
                } else {
                    mapOf("X-API-Key" to key, "Cartesia-Version" to "2026-08-14", "Content-Type" to "application/json")
                }
                Triple(
                    "https://api.cartesia.ai/tts/bytes",
                    cartesiaHeaders,
                    JSONObject()
                        .put("model_id", model)
                        .put("transcript", text)
                        .put("language", AppLanguages.localeFor(store.appLanguage).language)
                        .put("voice", JSONObject().put("id", voiceId))
                        .put("output_format", JSONObject().put("container", "mp3").put("encoding", "mp3").put("sample_rate", 44100))
                )
            } else {
                Triple(
                    "https://api.elevenlabs.io/v1/text-to-speech/$voiceId",
                    mapOf("xi-api-key" to key, "Content-Type" to "application/json", "Accept" to "audio/mpeg"),
                    JSONObject()
                        .put("text", text)
                        .put("model_id", "eleven_multilingual_v2")
                        .put("voice_settings", JSONObject()
                            .put("stability", 0.5)
                            .put("similarity_boost", 0.75)
                            .put("speed", 1.15))
                )
            }
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 25000
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                lastStatus = conn.responseCode
                // ElevenLabs errors queue nothing, so continue ends the loop and falls through to
                // the error message.
                if (lastStatus !in 200..299) {
                    if (provider == "Cartesia") {
                        // Chave recusada: tenta uma vez com Authorization: Bearer.
                        if ((lastStatus == 401 || lastStatus == 403) && !bearerAuth && !triedBearer) {
                            triedBearer = true
                            attempts.add(model to true)
                        }
                        // Outro erro HTTP — se o modelo não era sonic-latest, tenta ele uma vez.
                        else if (model != "sonic-latest" && !triedLatest && lastStatus != 401 && lastStatus != 403) {
                            triedLatest = true
                            attempts.add("sonic-latest" to bearerAuth)
                        }
                    }
                    continue
                }
                val bytes = conn.inputStream.readBytes()
                if (bytes.size < 500) {
                    // 200 mas lixo/HTML — se o modelo não era sonic-latest, tenta ele uma vez.
                    if (provider == "Cartesia" && model != "sonic-latest" && !triedLatest) {
                        triedLatest = true
                        attempts.add("sonic-latest" to bearerAuth)
                    }
                    continue
                }

                // One fixed cache file, overwritten on every successful request, separate from the
                // server-path file.
                val f = File(context.cacheDir, "dalratix_tts.mp3")
                f.writeBytes(bytes)
                if (sessionSeq != mySession) return@withContext false
                withContext(Dispatchers.Main) {
                    if (sessionSeq != mySession) return@withContext
                    try { player?.release() } catch (_: Exception) {}
                    player = MediaPlayer().apply {
                        try {
                            setDataSource(f.absolutePath)
                            setOnCompletionListener { finishSpeech() }
                            setOnErrorListener { _, _, _ -> finishSpeech(); true }
                            prepare(); start()
                        } catch (e: Exception) { release(); throw e }
                    }
                }
                lastProviderError = null // sucesso: limpa qualquer aviso anterior
                return@withContext true
            } catch (_: Exception) {
                // Falha de rede/IO — se o modelo não era sonic-latest, tenta ele uma vez.
                if (sessionSeq != mySession) return@withContext false
                if (provider == "Cartesia" && model != "sonic-latest" && !triedLatest) {
                    triedLatest = true
                    attempts.add("sonic-latest" to bearerAuth)
                }
            } finally {
                conn.disconnect()
            }
        }
        // Todas as tentativas saíram mudas. Avisa (em pt) pra o usuário saber que a chave deu
        // problema e o áudio veio da voz do aparelho (e não da ElevenLabs/Cartesia).
        lastProviderError = when (lastStatus) {
            // lastStatus stays 0 only if no attempt ever got an HTTP response.
            0 ->
                "Não deu pra falar com o $provider (rede). Usando a voz do aparelho."
            401, 403 ->
                "A chave do $provider foi recusada (HTTP $lastStatus). Confira se a chave está certa e ativa."
            402, 429 ->
                "O $provider recusou por crédito/limite (HTTP $lastStatus). Veja seu plano/saldo."
            404 ->
                "O $provider não achou essa voz ou modelo (HTTP 404). Confira o ID da voz."
            else ->
                "O $provider respondeu erro HTTP $lastStatus. Usando a voz do aparelho."
        }
        false
    }

    fun stop() {
        sessionSeq++
        stopAudioOnly()
        // This also fires onSpeechDone, even though the speech was cancelled.
        finishSpeech() // libera o doneSignal de um speakAndWait preso (fala cancelada à mão)
    }
    fun shutdown() { stop(); try { tts?.shutdown() } catch (_: Exception) {}; tts = null; ready = false }

    companion object {
        /** Acelera a fala em ~25%. */
        const val SPEECH_RATE = 1.25f

        // Guarda em memória o dia do último aviso de cota, p/ mostrar 1x/dia.
        @Volatile var voiceQuotaNoticeDay: String = ""
    }
}
