package com.dalratix.bot.ui

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.AppRule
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
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

/** Voice, music finder and File Library, reached from MainActivity's drawer (pt-BR strings). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ExtrasScreensTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val app = AppRule {
        it.continueAsGuest()
        val file = File(it.generatedDir, "vendas.csv").apply { writeText("mes;total\njan;10\n") }
        it.saveGenerated(listOf(GeneratedItem(name = file.name, path = file.absolutePath, type = "export", prompt = "Planilha de vendas")))
    }

    private fun open(entry: String) {
        app.tapIcon("Histórico de conversas")
        app.tap(entry)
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
        val chooser = shadowOf(app.compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun voiceScreenSpeaksTheAnswerToWhatItHeard() = LlmStandIn().use { llm ->
        llm.keys += "gsk-voz"
        llm.models += LlmProvider.GROQ.defaultModel
        app.store.apply { llmProvider = "GROQ"; setApiKey("GROQ", "gsk-voz") }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        open("Voz")

        app.tap(" Falar agora")
        app.waitFor("Ouvindo… fale sua pergunta")
        val heard = arrayListOf("Qual é a capital da França?")
        val asked = app.answerStartedActivity(data = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard))
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
        assertEquals("pt-BR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        pumpUntil { tts.lastSpokenText != null }
        // The prompt asks for a short spoken answer; the answer is spoken and shown under the question.
        assertTrue(llm.prompts.single().lastUserText.startsWith("Qual é a capital da França?\n\n[Instrução: responda de forma breve"))
        assertTrue(tts.lastSpokenText.startsWith("Echo from openai/gpt-oss-120b: \"Qual é a capital"))
        app.waitFor("Toque na bola")
        app.waitFor("Você: Qual é a capital da França?\n\nDalratixBot: " + tts.lastSpokenText)

        app.tap("Ouvir resposta")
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
        open("Música")
        app.compose.onNode(hasSetTextAction() and hasText("Token do AudD")).performTextInput(" audd-123 ")
        app.tap("Ativar")
        app.waitFor("O resultado vai para o chat")
        val store = app.store
        assertEquals("audd-123", store.auddToken)

        val started = shadowOf(application).nextStartedService
        assertEquals(MusicFinderService::class.java.name, started.component!!.className)
        val finder = Robolectric.buildService(MusicFinderService::class.java, started).create().startCommand(0, 1)
        val service = finder.get()
        assertEquals("Ouvindo a música pelo microfone…", shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
        pumpUntil(40_000) { store.pendingMusicResult.isNotBlank() }
        assertTrue(store.pendingMusicResult.startsWith("♪ Música encontrada: **Garota de Ipanema** — Tom Jobim"))
        assertFalse(store.musicFinderEnabled)
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        val found = notifications.getNotification(4202)
        assertEquals("♪ Garota de Ipanema — Tom Jobim", found.extras.getString("android.title"))
        assertEquals(store.lastMusicYoutubeUrl, shadowOf(found.contentIntent).savedIntent.dataString)

        // Back in the chat, the result becomes the assistant's message.
        app.tap("Chat")
        app.waitFor("Ouça no YouTube: https://www.youtube.com/results?search_query=")
        // Then the service says what it found and stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals("Encontrei a música: Garota de Ipanema, de Tom Jobim. O link do YouTube está no chat.",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Stopped, it leaves the result's notification on screen.
        finder.destroy()
        assertEquals("♪ Garota de Ipanema — Tom Jobim", notifications.getNotification(4202).extras.getString("android.title"))
    }

    @Test
    fun fileLibraryOpensSharesAndDeletesAGeneratedFile() {
        open("Biblioteca de Arquivos")
        app.waitFor("export • ")
        app.tapIcon("Abrir")
        val view = chosenIntent()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.dalratix.bot.fileprovider/files/generated/vendas.csv", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The FileProvider serves the file itself (name and size), as the chosen viewer will read it.
        application.contentResolver.query(view.data!!, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("vendas.csv 17", it.getString(0) + " " + it.getLong(1))
        }

        app.tapIcon("Compartilhar")
        val send = chosenIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM))

        app.tapIcon("Excluir")
        app.waitFor("Nenhum arquivo gerado ainda")
        assertFalse(File(app.store.generatedDir, "vendas.csv").exists())
        assertTrue(app.store.loadGenerated().isEmpty())
    }
}
