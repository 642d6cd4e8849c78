/*
 * Answers one heard utterance by voice: it asks the model for a short reply off the main thread,
 * speaks it, stores the exchange in lastHeard and returns the state to IDLE.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SpeechReplyAction(
    private val heard: String,
    private val controller: ChatController,
    private val state: MutableState<VoiceUiState>,
    private val lastHeard: MutableState<String>
) {
    suspend fun run() {
        // Ask for a SHORT spoken answer.
        val voicePrompt = heard +
            "\n\n[Instrução: responda de forma breve e direta, no máximo 3 frases curtas, " +
            "pois a resposta será falada em voz alta.]"

        // On any generation error an apology is spoken instead, so the speaking steps below still
        // run.
        val reply = try {
            withContext(Dispatchers.IO) {
                controller.llm.generate(voicePrompt, emptyList(), "chat",
                    controller.memories.map { it.text })
            }
        } catch (e: Exception) {
            "Desculpe, tive um problema agora."
        }
        state.value = VoiceUiState.SPEAKING
        controller.voice.speakAndWait(reply)
        lastHeard.value = "Você: $heard\n\nDalratixBot: $reply"
        state.value = VoiceUiState.IDLE
    }
}
