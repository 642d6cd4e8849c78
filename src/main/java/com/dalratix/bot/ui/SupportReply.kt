/*
 * Answers a support question. It prefers the controller's LLM reply, fetched on the IO dispatcher,
 * and falls back to LocalHelpResponder when that gives nothing usable. answerIsLocal records which
 * source answered, then answer is set and busy cleared.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState
import com.dalratix.bot.domain.LocalHelpResponder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun supportReply(
    controller: ChatController,
    text: MutableState<String>,
    answerIsLocal: MutableState<Boolean>,
    answer: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val issue = text.value.trim()
    // Ask the LLM first when it is configured; otherwise fall back to the local responder.
    var reply: String? = null
    if (controller.llm.isConfigured()) {
        val prompt = "A pessoa está com uma dificuldade usando o app DalratixBot e pediu ajuda. " +
            "Responda de forma clara, passo a passo e breve, em português, ajudando a resolver. " +
            "Dificuldade: $issue"
        // An exception, a null or blank reply, or a reply starting with "⚠" all leave reply null,
        // which sends the issue to the local responder.
        reply = (
            try {
                withContext(Dispatchers.IO) { controller.supportLlmReply(prompt) }
            } catch (e: Exception) {
                null
            }
            ).takeUnless { it.isNullOrBlank() || it.startsWith("⚠") }
    }
    if (reply == null) {
        reply = LocalHelpResponder.respond(issue)
        answerIsLocal.value = true
    } else {
        answerIsLocal.value = false
    }
    answer.value = reply
    busy.value = false
}
