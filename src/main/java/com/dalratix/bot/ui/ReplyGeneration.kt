/*
 * Produces a chat reply by passing the user text, history and memory texts to the controller's
 * llm. The mode key is read when generate runs, not when this object is built.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.ChatMessage

internal class ReplyGeneration(
    private val controller: ChatController,
    private val userText: String,
    private val history: List<ChatMessage>,
    private val memTexts: List<String>
) {
    suspend fun generate(): String {
        return controller.llm.generate(
            userText,
            history,
            controller.mode.key,
            memTexts
        )
    }
}
