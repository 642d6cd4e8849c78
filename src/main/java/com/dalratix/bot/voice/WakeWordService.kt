/*
 * Runs a foreground microphone service that keeps restarting Android's SpeechRecognizer, looks for
 * the stored call name in what it hears, and answers the speech that follows by voice. Control
 * flows from onStartCommand to startListening, into the listener's onResults or onError, then to
 * greetAndListen, answerQuestion or speakThenListen, which set BUSY, tear the recognizer down,
 * speak, and only afterwards call startListening again. The state, listening and destroyed fields
 * are shared by the main-looper handler, the Main-dispatcher coroutines and the recognizer
 * callbacks. Answers come from the local clock, the weather helper, or the LLM with a rolling
 * history of recent turns.
 */
package com.dalratix.bot.voice

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.dalratix.bot.MainActivity
import com.dalratix.bot.R
import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.ChatMessage
import com.dalratix.bot.domain.DateTimeTools
import com.dalratix.bot.domain.LlmRepository
import com.dalratix.bot.domain.WeatherRepository

import java.text.Normalizer
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Listens in the background for the user's call name ([com.dalratix.bot.data.AppStore.getWakeName]),
 * optionally followed by a question, and answers it by voice (TTS).
 *
 * State machine, driven by the Android [SpeechRecognizer] restarting itself after each
 * utterance/timeout/error:
 *  - [State.WAITING_WAKE]: listening for the call name in any phrase. Silence or an error
 *    means just try again.
 *  - [State.LISTENING_QUESTION]: entered after the call name or after an answer. The next
 *    thing heard is the question. After 3 consecutive silent rounds the flow goes back to
 *    waiting for the call name.
 *  - [State.BUSY]: generating and speaking the answer. The recognizer is torn down during
 *    this so the service does not hear its own reply.
 *
 * An ongoing notification shows the current state and offers a stop action.
 */
class WakeWordService : Service() {

    private enum class State { WAITING_WAKE, LISTENING_QUESTION, BUSY }

    /**
     * Assigned in onCreate, which always runs before onStartCommand, so every later method may use
     * these.
     */
    private lateinit var store: AppStore
    private lateinit var llm: LlmRepository
    private lateinit var voice: VoiceEngine

    /**
     * SupervisorJob keeps one failed answer coroutine from cancelling others, and the Main
     * dispatcher keeps state changes on the same thread as the handler; the whole scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Recognizer creation, teardown and delayed restarts all go through this handler, so onDestroy
     * can drop every pending restart with one removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A fresh recognizer is created for each listening round and the previous one destroyed first.
     */
    private var recognizer: SpeechRecognizer? = null
    private var state = State.WAITING_WAKE
    /**
     * Guards against starting a second session; set just before startListening and cleared by
     * onResults, onError, stopListening or a failed start.
     */
    private var listening = false
    /**
     * Checked after every post, delay and suspension so nothing restarts or speaks once teardown
     * has begun.
     */
    private var destroyed = false

    /** Consecutive "LISTENING_QUESTION" rounds ending in silence (no actual question). */
    private var questionSilenceRounds = 0

    /** Short rolling chat context shared with this background flow (survives between turns). */
    private val history = mutableListOf<ChatMessage>()

    override fun onCreate() {
        super.onCreate()
        // The store is built first because VoiceEngine and LlmRepository both take it.
        store = AppStore(applicationContext)
        voice = VoiceEngine(applicationContext, store).also { it.init() }
        llm = LlmRepository(store)
        // The channel must exist before startForeground posts a notification on it.
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sent by the notification's stop button; it clears the stored preference as well as
        // stopping.
        if (intent?.action == ACTION_STOP) {
            store.setBackgroundVoiceEnabled(false)
            stopSelf()
            return START_NOT_STICKY
        }
        // Rechecked on every start command, so a cleared call name or revoked microphone
        // permission stops the service instead of listening.
        if (store.getWakeName().isBlank() || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without a call name or mic permission: turn the preference off and stop.
            store.setBackgroundVoiceEnabled(false)
            stopSelf()
            return START_NOT_STICKY
        }
        startForegroundWithNotification()
        // Repeated start commands while a session is running or an answer is being spoken only
        // refresh the foreground notification, never open a second recognizer.
        if (state != State.BUSY && !listening) {
            startListening()
        }
        // On a sticky restart the intent is null, which fails the stop-action check, so the name
        // and permission checks run again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Set first so handler posts and coroutines still in flight see it and return; each
        // teardown step swallows its own exception so the rest still runs.
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        try {
            recognizer?.cancel()
        } catch (_: Exception) {
        }
        try {
            recognizer?.destroy()
        } catch (_: Exception) {
        }
        recognizer = null
        listening = false
        try {
            voice.shutdown()
        } catch (_: Exception) {
        }
        // Cancels any answer still being generated or spoken.
        scope.cancel()
        super.onDestroy()
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Conversa por voz em segundo plano",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "DalratixBot ouvindo o nome de chamada escolhido"
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Read each time the notification is rebuilt, so every state change is followed by
     * refreshNotification.
     */
    private fun notificationText(): String = when (state) {
        State.WAITING_WAKE -> "Ouvindo por “${store.getWakeName()}” — diga o nome para conversar"
        State.LISTENING_QUESTION -> "Pode perguntar — estou ouvindo"
        State.BUSY -> "Respondendo…"
    }

    private fun buildNotification(): Notification {
        val openApp = Intent(this, MainActivity::class.java)
        // Request codes 0 and 1 keep the open-app and stop PendingIntents distinct; FLAG_IMMUTABLE
        // is required for PendingIntents on recent Android versions.
        val openPending = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val stopIntent = Intent(this, WakeWordService::class.java).setAction(ACTION_STOP)
        val stopPending = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing plus only-alert-once lets refreshNotification repost on every state change
        // without sounding again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("DalratixBot em segundo plano")
            .setContentText(notificationText())
            .setContentIntent(openPending)
            .addAction(0, "Parar", stopPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun startForegroundWithNotification() {
        val notification = buildNotification()
        // From Android Q the microphone service type is passed so the service may keep recording
        // in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun refreshNotification() {
        // Avoids reposting the notification after teardown has removed it.
        if (destroyed) return
        try {
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
        } catch (_: Exception) {
            // Never let a UI/notification update take down the whole service.
        }
    }

    private fun startListening() {
        // Checked here and again inside the post, because state may turn BUSY or the service may
        // be destroyed between posting and running.
        if (destroyed || state == State.BUSY || listening) return
        // With no recognition service available it keeps retrying every 3 s.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            scheduleRestart(3000L)
            return
        }
        handler.post {
            if (destroyed || state == State.BUSY || listening) return@post
            try {
                // Destroying the previous recognizer first ensures only one instance holds the
                // microphone.
                recognizer?.destroy()
            } catch (_: Exception) {
            }
            val r = SpeechRecognizer.createSpeechRecognizer(this)
            recognizer = r
            r.setRecognitionListener(listener)
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // The recognition language follows the app language setting, so the call name is
                // recognized in that language's phonetics.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, AppLanguages.speechTag(store.getAppLanguage()))
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Up to five alternatives let the wake-name search try each transcription, not
                // only the top one.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                // Asks the recognizer to end an utterance after 1.4 s of silence, or 2.2 s when it
                // may be complete, and to record at least 0.6 s.
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1400L)
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2200L)
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 600L)
            }
            try {
                // Set before the call so a concurrent startListening is blocked; on failure it is
                // reset and a retry follows in 800 ms.
                listening = true
                r.startListening(intent)
                refreshNotification()
            } catch (_: Exception) {
                listening = false
                scheduleRestart(800L)
            }
        }
    }

    private fun stopListening() {
        // Cleared at once, while the teardown itself is queued on the handler after any pending
        // startListening post, which then sees BUSY and returns.
        listening = false
        handler.post {
            try {
                recognizer?.cancel()
            } catch (_: Exception) {
            }
            try {
                recognizer?.destroy()
            } catch (_: Exception) {
            }
            recognizer = null
        }
    }

    private fun scheduleRestart(delayMs: Long) {
        if (destroyed) return
        // Restarts go back through startListening's guards, so one scheduled while BUSY is
        // dropped; the speaking flows restart listening themselves.
        handler.postDelayed({ startListening() }, delayMs)
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onError(error: Int) {
            // Any error ends the session; errors arriving while BUSY are ignored because the
            // answer flow restarts listening when it finishes.
            listening = false
            if (destroyed || state == State.BUSY) return
            when (error) {
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_SERVER,
                -> {
                    // Network or server trouble - back off a bit instead of spinning.
                    scheduleRestart(2500L)
                }

                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_NO_MATCH,
                -> {
                    // Only question rounds count silence; three timeouts in a row give 1, 2, 3,
                    // and the third switches to WAITING_WAKE and resets the counter.
                    if (state == State.LISTENING_QUESTION) {
                        questionSilenceRounds++
                        if (questionSilenceRounds >= 3) {
                            // 3 silent rounds in a row: go back to waiting for the call name.
                            state = State.WAITING_WAKE
                            questionSilenceRounds = 0
                            refreshNotification()
                        }
                    }
                    scheduleRestart(250L)
                }

                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    scheduleRestart(700L)
                }

                // Matches the check in onStartCommand: without microphone permission the
                // preference is cleared and the service stops.
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                    store.setBackgroundVoiceEnabled(false)
                    stopSelf()
                }

                else -> scheduleRestart(600L)
            }
        }

        override fun onResults(results: Bundle?) {
            listening = false
            if (destroyed || state == State.BUSY) return
            // Blank alternatives are removed so an empty transcription is treated like silence.
            val texts = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.filter { it.isNotBlank() }
                ?: emptyList()
            if (texts.isEmpty()) {
                scheduleRestart(250L)
                return
            }
            when (state) {
                State.WAITING_WAKE -> {
                    val wakeName = store.getWakeName()
                    // Alternatives are tried in recognizer order and the first one containing the
                    // call name wins.
                    val extracted = texts.firstNotNullOfOrNull { extractAfterWakeName(it, wakeName) }
                    if (extracted == null) {
                        // No alternative contained the call name - keep waiting for it.
                        scheduleRestart(200L)
                        return
                    }
                    // A blank tail means only the call name was said, so it greets and waits;
                    // otherwise the words after the name are answered in the same round.
                    if (extracted.isBlank()) {
                        greetAndListen()
                    } else {
                        answerQuestion(extracted)
                    }
                }

                State.LISTENING_QUESTION -> {
                    // Question rounds use only the top alternative.
                    val heard = texts.first().trim()
                    val normalizedHeard = normalize(heard)
                    val stopPhrases = setOf(
                        "parar", "para", "encerrar conversa", "encerrar",
                        "tchau", "chega", "pode parar",
                    )
                    // The whole normalized utterance must equal a stop phrase, so a stop word
                    // inside a longer sentence is answered as a question.
                    if (normalizedHeard in stopPhrases) {
                        state = State.WAITING_WAKE
                        questionSilenceRounds = 0
                        // Empty text reuses the BUSY path so the recognizer is torn down and
                        // restarted cleanly in WAITING_WAKE.
                        speakThenListen("", State.WAITING_WAKE)
                        return
                    }
                    questionSilenceRounds = 0
                    answerQuestion(heard)
                }

                State.BUSY -> Unit
            }
        }
    }

    private fun greetAndListen() {
        // Only the language part of the app locale picks the greeting; any non-Portuguese language
        // gets the English one.
        val greeting = if (AppLanguages.localeFor(store.getAppLanguage()).language == "pt") {
            "Olá, esquitini! Como posso ajudar?"
        } else {
            "Hello! How can I help?"
        }
        questionSilenceRounds = 0
        speakThenListen(greeting, State.LISTENING_QUESTION)
    }

    /**
     * Speaks [text] and only once the utterance is finished moves to [nextState] and
     * resumes listening, so the microphone stays off while the answer plays.
     */
    private fun speakThenListen(text: String, nextState: State) {
        // BUSY is set before stopListening so any queued startListening post bails out and the
        // microphone stays off while speaking.
        state = State.BUSY
        stopListening()
        refreshNotification()
        scope.launch {
            try {
                voice.speakAndWait(text)
            } catch (_: Exception) {
            }
            // The service may have been destroyed while speaking; restarting then would reopen the
            // microphone after teardown.
            if (destroyed) return@launch
            state = nextState
            refreshNotification()
            startListening()
        }
    }

    private fun answerQuestion(question: String) {
        state = State.BUSY
        stopListening()
        refreshNotification()
        scope.launch {
            val reply = try {
                // Keywords are matched on the normalized text, so "Que horas são?" becomes "que
                // horas sao" and hits "que horas" despite case, accents and punctuation.
                val normalizedQuestion = normalize(question)
                when {
                    // Date/time questions are answered from the local clock.
                    Regex("\\b(que horas|horario atual|hora atual|data de hoje|que dia e hoje)\\b")
                        .containsMatchIn(normalizedQuestion) -> {
                        // Markdown bold markers are stripped so the speech engine does not read
                        // them aloud.
                        DateTimeTools.nowText(store).replace("**", "")
                    }

                    Regex("\\b(clima|previsao do tempo|tempo agora|vai chover)\\b")
                        .containsMatchIn(normalizedQuestion) -> {
                        // Runs on the original text to keep accents; "Como está o clima em São
                        // Paulo?" captures "São Paulo" because "?" is outside the character class,
                        // and no match passes a null city.
                        val cityMatch = Regex(
                            "(?i)\\b(?:clima|tempo|previs[aã]o)(?: atual)? em ([A-Za-z\\u00C0-\\u00FF' -]+)",
                        ).find(question)
                        val city = cityMatch?.groupValues?.getOrNull(1)?.trim()?.trim(' ', '\'', '-')
                        WeatherRepository.currentWeatherText(applicationContext, store, city)
                            .replace("**", "")
                            .replace("· ", "")
                    }

                    else -> {
                        // The question is followed by an instruction asking for at most three
                        // short sentences, since the reply is spoken.
                        val prompt = buildString {
                            appendLine(question)
                            appendLine()
                            append(
                                "[Instrução: responda de forma breve e direta, no máximo " +
                                    "3 frases curtas, pois a resposta será falada em voz alta.]",
                            )
                        }
                        val memories = store.loadMemories().map { it.text }
                        // Give up after 90 s so the service does not stay BUSY indefinitely.
                        val generated = withTimeoutOrNull(90_000L) {
                            withContext(Dispatchers.IO) {
                                llm.generate(prompt, history.toList(), "chat", memories)
                            }
                        }
                        // A blank reply is replaced by the same apology as a timeout.
                        generated?.takeIf { it.isNotBlank() }
                            ?: "Desculpe, demorei demais para responder. Pode perguntar de novo?"
                    }
                }
            } catch (error: Exception) {
                "Desculpe, tive um problema agora: ${error.message ?: "erro desconhecido"}"
            }
            // History is updated only when a reply exists, and it also records clock, weather and
            // error replies.
            if (destroyed) return@launch
            history.add(ChatMessage(role = "user", text = question))
            history.add(ChatMessage(role = "assistant", text = reply))
            // Keeps at most 12 messages, six question-answer pairs, dropping the oldest first;
            // generate receives a copy made with toList.
            while (history.size > 12) history.removeAt(0)
            try {
                voice.speakAndWait(reply)
            } catch (_: Exception) {
            }
            if (destroyed) return@launch
            // After an answer it listens for a follow-up directly, so the call name is not needed
            // again until three silent rounds pass.
            state = State.LISTENING_QUESTION
            questionSilenceRounds = 0
            refreshNotification()
            startListening()
        }
    }

    /**
     * Lowercases, splits accents with NFD, removes combining marks, turns other symbols into
     * spaces and collapses whitespace, so "Ei, Zé!" becomes "ei ze".
     */
    private fun normalize(value: String): String = value
        .lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex("\\p{Mn}+"), "")
        .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * Returns the text heard after the call name if [candidate] contains it (exactly, or
     * fuzzily by per-word Levenshtein similarity), or "" if only the call name was said
     * with nothing following. Returns null if the call name is not present at all.
     */
    private fun extractAfterWakeName(candidate: String, wakeName: String): String? {
        val heard = normalize(candidate)
        val wake = normalize(wakeName)
        // A blank call name or transcription never counts as a match.
        if (wake.isBlank() || heard.isBlank()) return null

        // Fast path: exact (normalized) substring match.
        val exactIndex = heard.indexOf(wake)
        // For "Zé, que horas são?" with call name "Zé" the normalized text is "ze que horas sao"
        // and the tail is "que horas sao".
        if (exactIndex >= 0) {
            val after = heard.substring(exactIndex + wake.length).trim()
            // Prefer the original casing/diacritics of the tail if we can recover it; the
            // normalized version is a safe fallback.
            val originalAfter = candidate.substringAfter(wakeName, "").trim(' ', ',', '.', '!', '?')
            return when {
                after.isBlank() -> ""
                originalAfter.isNotBlank() -> originalAfter
                else -> after
            }
        }

        val wakeTokens = wake.split(" ").filter { it.isNotBlank() }
        val heardTokens = heard.split(" ").filter { it.isNotBlank() }
        if (wakeTokens.size == 1) {
            val target = wakeTokens[0]
            // A single-word name matches the first heard word at least 0.78 similar; "marte"
            // against "marta" has distance 1 over length 5, giving 0.8, and the normalized words
            // after it are returned.
            val matchIndex = heardTokens.indexOfFirst { similarity(it, target) >= 0.78 }
            if (matchIndex < 0) return null
            return heardTokens.drop(matchIndex + 1).joinToString(" ")
        }

        // Every word of a multi-word name must be close to some heard word in any order, and a
        // match always returns "", which leads to the greeting even if a question followed.
        val allMatch = wakeTokens.all { wt -> heardTokens.any { similarity(it, wt) >= 0.85 } }
        return if (allMatch) "" else null
    }

    private fun similarity(a: String, b: String): Double {
        if (a == b) return 1.0
        val maxLen = maxOf(a.length, b.length)
        if (maxLen == 0) return 1.0
        // One minus edit distance over the longer length, so the result lies between 0 and 1.
        return 1.0 - (levenshtein(a, b).toDouble() / maxLen.toDouble())
    }

    /** Levenshtein edit distance. */
    private fun levenshtein(a: String, b: String): Int {
        // Keeps a single DP row: dp[j] is the distance between a's current prefix and b's first j
        // characters, and prev holds the diagonal value from the previous row.
        val dp = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var prev = dp[0]
            dp[0] = i
            for (j in 1..b.length) {
                val temp = dp[j]
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                dp[j] = minOf(
                    dp[j] + 1,
                    dp[j - 1] + 1,
                    prev + cost,
                )
                prev = temp
            }
        }
        return dp[b.length]
    }

    companion object {
        private const val CHANNEL_ID = "dalratix_background_voice"
        private const val NOTIFICATION_ID = 4201
        /**
         * Public so the notification and other callers can send the stop action that also clears
         * the preference.
         */
        const val ACTION_STOP = "com.dalratix.bot.action.STOP_WAKE_WORD"

        fun start(context: Context) {
            val intent = Intent(context, WakeWordService::class.java)
            // A foreground-service start obliges the service to call startForeground soon, which
            // onStartCommand does once its checks pass.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // Unlike ACTION_STOP, this stops the service without changing the stored
            // background-voice preference.
            context.stopService(Intent(context, WakeWordService::class.java))
        }
    }
}
