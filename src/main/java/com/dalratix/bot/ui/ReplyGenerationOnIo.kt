/*
 * Runs ReplyGeneration on the IO dispatcher, so the llm call does not occupy the caller's thread.
 * The caller suspends until the reply string is ready.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.ChatMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ReplyGenerationOnIo(
    private val controller: ChatController,
    private val userText: String,
    private val history: List<ChatMessage>,
    private val memTexts: List<String>
) {
    suspend fun run(): String = withContext(Dispatchers.IO) {
        ReplyGeneration(controller, userText, history, memTexts).generate()
    }
}
