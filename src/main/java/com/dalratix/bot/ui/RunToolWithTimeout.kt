/*
 * Runs one tool query for a conversation under a 90-second limit and turns each handled outcome
 * into conversation state. A successful reply, or a fallback text when it is blank, is appended as
 * an assistant message, its files are saved, and the first user turn of an auto-titled
 * conversation triggers title generation. A timeout, a cancellation the user did not ask for, or
 * any other exception instead appends its own assistant notice. The finally step resets the
 * controller's generation state, and persistAll runs last on every path.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.ChatMessage
import com.dalratix.bot.data.Conversation
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun runToolWithTimeout(
    conv: Conversation,
    controller: ChatController,
    userText: String,
    block: suspend () -> String
) {
    try {
        // The inner try sits inside the outer one so the reset in the finally step still runs if a
        // catch block itself throws.
        try {
            val reply = withTimeout(90_000) {
                block()
            }
            conv.messages.add(ChatMessage(role = "assistant", text = reply.ifBlank { "Não encontrei dados para mostrar." }))
            controller.saveAiFiles(conv, reply)
            conv.updatedAt = System.currentTimeMillis()
            // A user-message count of exactly 1 means this reply answers the conversation's first
            // user message.
            if (conv.titleAuto && conv.messages.count { it.role == "user" } == 1) {
                controller.generateTitle(conv, userText, reply)
            }
        } catch (_: TimeoutCancellationException) {
            // This catch comes before the general CancellationException one because
            // TimeoutCancellationException is a subclass of it; in the other order a timeout would
            // land in the cancellation branch.
            conv.messages.add(ChatMessage(role = "assistant", text = " A consulta demorou demais e foi interrompida. Verifique sua conexão e tente de novo."))
            conv.updatedAt = System.currentTimeMillis()
        } catch (_: CancellationException) {
            // A cancel the user asked for, or a newer run taking this one's place, adds no message.
            if (!controller.userCancelled && controller.genJob === coroutineContext[Job]) {
                conv.messages.add(ChatMessage(role = "assistant", text = " A consulta foi interrompida antes de concluir. Tente de novo."))
                conv.updatedAt = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            conv.messages.add(ChatMessage(role = "assistant", text = " " + (e.message ?: "Não consegui concluir a consulta.")))
            conv.updatedAt = System.currentTimeMillis()
        }
    } finally {
        // This runs on every outcome; the state is cleared only while no newer run owns it.
        // Clearing userCancelled stops it from muting the next run's interruption.
        if (controller.genJob === coroutineContext[Job]) {
            controller.isGenerating = false
            controller.statusText = ""
            controller.streamingText = null
            controller.genJob = null
            controller.userCancelled = false
        }
        controller.persistAll()
    }
}
