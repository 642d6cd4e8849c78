package com.dalratix.bot.domain

import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.LlmProvider
import com.dalratix.bot.stubs.LlmStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LlmRepositoryTest {
    private val llm = LlmStandIn().apply {
        keys += "good-key"
        models += LlmProvider.values().flatMap { listOf(it.defaultModel, it.fallbackModel) }
    }
    private val store = AppStore(ApplicationProvider.getApplicationContext()).apply { usageMode = "keys" }

    @After
    fun close() = llm.close()

    private fun ask(text: String) = runBlocking { LlmRepository(store).generate(text, emptyList(), "chat", listOf("gosto de café")) }

    @Test
    fun answersThroughEachProviderFormat() {
        for (p in LlmProvider.values()) {
            store.llmProvider = p.name
            store.setApiKey(p.name, "good-key")
            val reply = ask("Olá ${p.label}")
            assertTrue(reply, reply.startsWith("Echo from ${p.defaultModel}: \"Olá ${p.label}\""))
        }
        assertTrue(llm.prompts.first { it.host == "api.anthropic.com" }.system.contains("gosto de café"))
    }

    @Test
    fun wrongKeyAnswersLocallyWithTheProviderError() {
        store.llmProvider = "GROQ"
        store.setApiKey("GROQ", "bad-key")
        val reply = ask("oi")
        assertTrue(reply, reply.startsWith("⚠ Não consegui falar com o provedor GROQ") && reply.contains("HTTP 401"))
    }

    @Test
    fun unknownModelSwitchesToTheFallbackOnce() {
        store.llmProvider = "CLAUDE"
        store.setApiKey("CLAUDE", "good-key")
        store.setModel("CLAUDE", "claude-inexistente")
        assertTrue(ask("teste").startsWith("Echo from ${LlmProvider.CLAUDE.fallbackModel}"))
        assertEquals(LlmProvider.CLAUDE.fallbackModel, store.model("CLAUDE", "x"))
    }

    @Test
    fun serverModeKeepsThePlanBalance() {
        store.usageMode = "server"
        assertTrue(ask("oi servidor").contains("\"oi servidor\""))
        assertEquals(19L, store.serverRemaining)
        llm.serverConfigured = false
        assertTrue(ask("oi").startsWith("O modo servidor ainda não foi ativado"))
    }
}
