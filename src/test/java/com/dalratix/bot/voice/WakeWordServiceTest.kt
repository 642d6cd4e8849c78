/*
 * Starts WakeWordService the way the app does and feeds it recognized speech, checking what it
 * speaks aloud and what its foreground notification says. Each recognition result arrives through
 * Robolectric's SpeechRecognizer shadow. The helper then waits until the service creates a new
 * recognizer, which shows that it has finished any answer and is listening again. Answers come
 * from LlmStandIn with a Groq key and from WeatherStandIn, and speech goes to the shadowed
 * TextToSpeech. The final step replays the notification's stop action as a new start command.
 */
package com.dalratix.bot.voice

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.LlmProvider
import com.dalratix.bot.stubs.LlmStandIn
import com.dalratix.bot.stubs.WeatherStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Background voice, started as MainActivity.syncBackgroundVoice starts it. */
@RunWith(RobolectricTestRunner::class)
class WakeWordServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = AppStore(app)

    /** The recognizer hears [text]; returns once the service listens again (after any answer was spoken). */
    private fun hear(text: String) {
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        shadowOf(recognizer).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        val end = System.currentTimeMillis() + 10_000
        // The service listens again by creating a new recognizer, so objects are compared by
        // identity, not equality.
        while (ShadowSpeechRecognizer.getLatestSpeechRecognizer() === recognizer) {
            assertTrue("still not listening after “$text”", System.currentTimeMillis() < end)
            // Advances the main looper in 100 ms steps and sleeps, giving background work such as
            // the model call time to post back; after 10 s the assertion fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Notification 4201 is the service's ongoing notification, and its text follows the listening
     * state.
     */
    private fun shownText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(4201).extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun answersAfterItsNameUntilToldToStop() = LlmStandIn().use { llm ->
        llm.keys += "gsk-bg"
        llm.models += LlmProvider.GROQ.defaultModel
        store.llmProvider = "GROQ"
        store.setApiKey("GROQ", "gsk-bg")
        store.wakeName = "Lúcia"
        store.backgroundVoiceEnabled = true
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val asr = ComponentName("com.example.asr", "com.example.asr.Recognizer")
        // Registers a service that answers RecognitionService.SERVICE_INTERFACE, so the package
        // manager reports a recognizer to bind to.
        shadowOf(app.packageManager).addServiceIfNotPresent(asr)
        shadowOf(app.packageManager).addIntentFilterForService(asr, IntentFilter(RecognitionService.SERVICE_INTERFACE))

        WakeWordService.start(app)
        // start() only asks the system to start the service; the intent is captured here, and the
        // service is built from it by hand.
        val started = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(WakeWordService::class.java, started).create()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The speech engine is reported ready before the first command.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val service = controller.startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("DalratixBot em segundo plano", ongoing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ouvindo por “Lúcia” — diga o nome para conversar", shownText())

        // Without its name nothing is answered; the name alone, without its accent, gets the greeting.
        hear("que horas são")
        // Without the wake name, nothing is spoken.
        assertEquals(null, tts.lastSpokenText)
        hear("Lucia")
        // Lucia without its accent still matches Lúcia.
        assertEquals("Olá, esquitini! Como posso ajudar?", tts.lastSpokenText)
        assertEquals("Pode perguntar — estou ouvindo", shownText())
        hear("Quem escreveu Dom Casmurro?")
        // The reply echoes the question followed by more prompt text, so only its start is
        // checked.
        assertTrue(tts.lastSpokenText, tts.lastSpokenText.startsWith("Echo from openai/gpt-oss-120b: \"Quem escreveu Dom Casmurro?\n"))
        hear("Pode parar.")
        assertEquals("Ouvindo por “Lúcia” — diga o nome para conversar", shownText())

        // A question right after the name, the weather service answering it; then the greeting in the app's language.
        WeatherStandIn().use { weather ->
            weather.places += WeatherStandIn.Place("Lisboa", "Portugal", 38.72, -9.14, "2026-12-16T12:00", 18.4, 70, 17.2, 0, 11.0)
            hear("Ok Lúcia, como está o clima em Lisboa?")
        }
        // 18.4 and 17.2 are spoken as 18 and 17, and the spoken line lacks the · separator shown
        // on the Settings screen.
        assertEquals("Clima agora em Lisboa: céu limpo, 18°C (sensação de 17°C)\nUmidade 70% vento 11 km/h", tts.lastSpokenText)
        hear("parar")
        // Changed while the service runs; the next greeting already uses the new language.
        store.appLanguage = "en-US"
        hear("Lúcia")
        assertEquals("Hello! How can I help?", tts.lastSpokenText)

        val stop = ongoing.actions.single()
        assertEquals("Parar", stop.title)
        // Replays the stop action's saved intent as start command 2, which turns background voice
        // off and stops the service.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(store.backgroundVoiceEnabled)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
