/*
 * Asks the controller's llm for a "chat" reply with an empty list argument and the text of each
 * stored memory.
 */
package com.dalratix.bot.ui

internal suspend fun ChatController.supportLlmReply(prompt: String): String {
    return llm.generate(prompt, emptyList(), "chat", memories.map { it.text })
}
