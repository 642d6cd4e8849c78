package com.dalratix.bot.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.GeneratedItem
import com.dalratix.bot.data.LlmProvider
import com.dalratix.bot.stubs.AuddStandIn
import com.dalratix.bot.stubs.LlmStandIn
import com.dalratix.bot.voice.MusicFinderService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** The screens of the drawer's extras, composed as the app shell shows them (pt-BR strings). */
@RunWith(RobolectricTestRunner::class)
class ExtrasScreensTest {
    @get:Rule(order = 0)
    val registerActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            // FileProvider keeps the roots it found (an earlier test's files folder) for the whole JVM.
            ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = compose.activity.applicationContext

    private fun show(screen: @Composable (ChatController) -> Unit): ChatController {
        val controller = ChatController(app, AppStore(app))
        compose.setContent {
            CompositionLocalProvider(LocalAppStrings provides appStringsForTag("pt-BR")) { screen(controller) }
        }
        return controller
    }

    /** Runs the main looper, its clock included, while the app's IO threads and the stand-ins work. */
    private fun pumpUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The chooser that the last tap started, unwrapped. */
    private fun chosenIntent(): Intent {
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun voiceScreenSpeaksTheAnswerToWhatItHeard() = LlmStandIn().use { llm ->
        llm.keys += "gsk-voz"
        llm.models += LlmProvider.GROQ.defaultModel
        AppStore(app).apply { llmProvider = "GROQ"; setApiKey("GROQ", "gsk-voz") }
        show { VoiceScreen(it) }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        compose.onNodeWithText(" Falar agora").performClick()
        compose.onNodeWithText("Ouvindo… fale sua pergunta").assertExists()
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        assertEquals("pt-BR", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        val heard = arrayListOf("Qual é a capital da França?")
        shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard))
        pumpUntil { tts.lastSpokenText != null }
        // The prompt asks for a short spoken answer; the answer is spoken and shown under the question.
        assertTrue(llm.prompts.single().lastUserText.startsWith("Qual é a capital da França?\n\n[Instrução: responda de forma breve"))
        pumpUntil { compose.onAllNodesWithText("Toque na bola", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Você: Qual é a capital da França?\n\nDalratixBot: " + tts.lastSpokenText).assertExists()
        assertTrue(tts.lastSpokenText.startsWith("Echo from openai/gpt-oss-120b: \"Qual é a capital"))

        compose.onNodeWithText("Ouvir resposta").performClick()
        pumpUntil { tts.lastSpokenText == "Olá, Lumi! Como posso ajudar?" }
    }

    @Test
    fun musicFinderRecognizesTheSongAndLeavesItForTheChat() = AuddStandIn().use { audd ->
        audd.token = "audd-123"
        val tune = shortArrayOf(1200, -800, 3000, -2500, 90, 7)
        audd.songs += AuddStandIn.Song("Tom Jobim", "Garota de Ipanema", tune)
        // The microphone hears the tune over and over, in real time (4096 bytes = 128 ms at 16 kHz).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(128)
                for (i in 0 until sizeInBytes / 2) {
                    val sample = tune[i % tune.size].toInt()
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = show { MusicFinderScreen(it) }
        compose.onNode(hasSetTextAction()).performTextInput(" audd-123 ")
        compose.onNodeWithText("Ativar").performClick()
        compose.onNodeWithText("O resultado vai para o chat", substring = true).assertExists()
        val store = controller.store
        assertEquals("audd-123", store.auddToken)

        val started = shadowOf(compose.activity.application).nextStartedService
        assertEquals(MusicFinderService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(MusicFinderService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("Ouvindo a música pelo microfone…", shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
        pumpUntil(40_000) { store.pendingMusicResult.isNotBlank() }
        assertTrue(store.pendingMusicResult.startsWith("♪ Música encontrada: **Garota de Ipanema** — Tom Jobim"))
        assertFalse(store.musicFinderEnabled)
        val found = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4202)
        assertEquals("♪ Garota de Ipanema — Tom Jobim", found.extras.getString("android.title"))
        assertEquals(store.lastMusicYoutubeUrl, shadowOf(found.contentIntent).savedIntent.dataString)

        // Back in the chat, the result becomes the assistant's message.
        controller.consumePendingMusicResult()
        assertTrue(controller.messages.last().text.contains("Ouça no YouTube: https://www.youtube.com/results?search_query="))
        // Then the service says what it found and stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals("Encontrei a música: Garota de Ipanema, de Tom Jobim. O link do YouTube está no chat.",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun fileLibraryOpensSharesAndDeletesAGeneratedFile() {
        val store = AppStore(app)
        val file = File(store.generatedDir, "vendas.csv").apply { writeText("mes;total\njan;10\n") }
        store.saveGenerated(listOf(GeneratedItem(name = file.name, path = file.absolutePath, type = "export", prompt = "Planilha de vendas")))
        val controller = show { FileLibraryScreen(it) }
        compose.onNodeWithText("vendas.csv").assertExists()
        compose.onNodeWithText("export • ", substring = true).assertExists()

        compose.onNodeWithContentDescription("Abrir").performClick()
        val view = chosenIntent()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.dalratix.bot.fileprovider/files/generated/vendas.csv", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The FileProvider serves the file itself (name and size), as the chosen viewer will read it.
        app.contentResolver.query(view.data!!, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("vendas.csv 17", it.getString(0) + " " + it.getLong(1))
        }

        compose.onNodeWithContentDescription("Compartilhar").performClick()
        val send = chosenIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM))

        compose.onNodeWithContentDescription("Excluir").performClick()
        compose.onNodeWithText("Nenhum arquivo gerado ainda", substring = true).assertExists()
        assertFalse(file.exists())
        assertTrue(store.loadGenerated().isEmpty() && controller.generated.isEmpty())
    }

    @Test
    fun capabilitiesListEveryCapability() {
        show { CapabilitiesScreen() }
        compose.onNodeWithText("O que o DalratixBot pode fazer").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sua conta, suas configurações"))
        compose.onNodeWithText("Entre de novo com a mesma conta", substring = true).assertExists()
    }
}
