package com.dalratix.bot.voice

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.SavedVoice
import com.dalratix.bot.stubs.VoiceStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceEngineTest {
    @Test
    fun speaksWithTheActiveSavedVoice() = VoiceStandIn().use { tts ->
        tts.keys += "cart-key"
        tts.voices += "voz-ana"
        tts.models += "sonic-latest"
        val store = AppStore(ApplicationProvider.getApplicationContext())
        val voice = SavedVoice(name = "Ana", voiceId = "voz-ana", provider = "Cartesia")
        store.saveVoices(listOf(SavedVoice(name = "Bia", voiceId = "voz-bia", provider = "ElevenLabs"), voice))
        store.activeVoiceId = voice.id
        store.saveVoiceKey("Cartesia", " cart-key\n")
        // speak() hands the audio to MediaPlayer on the main thread, so it runs on another one
        // while this (main) thread keeps the looper going.
        val done = CountDownLatch(1)
        thread { runBlocking { VoiceEngine(ApplicationProvider.getApplicationContext(), store).speak("Olá, tudo bem?") }; done.countDown() }
        while (!done.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        // sonic-3.6 is unknown here, so the engine retried once with sonic-latest.
        assertEquals(listOf("sonic-latest" to "Olá, tudo bem?"), tts.spoken.map { it.model to it.text })
        assertEquals("voz-ana", tts.spoken.single().voiceId)
    }
}
