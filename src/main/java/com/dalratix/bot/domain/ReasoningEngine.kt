package com.dalratix.bot.domain

import com.dalratix.bot.data.ChatMessage

/** What answers the chat: a provider with the person's key, the app's server, or the local fallback. */
interface ReasoningEngine {
    fun providerName(): String

    fun isConfigured(): Boolean

    suspend fun generate(userText: String, history: List<ChatMessage>, mode: String, memories: List<String>): String
}
