/*
 * Lists the supported model providers, each with a display label, a default model name and a
 * fallback model name.
 */
package com.dalratix.bot.data

enum class LlmProvider(
    val label: String,
    val defaultModel: String,
    val fallbackModel: String
) {
    CLAUDE("Claude", "claude-haiku-5-5", "claude-haiku-4-5"),
    GEMINI("Gemini", "gemini-3.8-flash", "gemini-3.6-flash"),
    GROQ("Groq", "openai/gpt-oss-120b", "openai/gpt-oss-20b"),
    CHATGPT("ChatGPT", "gpt-4o-mini", "gpt-4o-mini"),
    MUSE("Muse", "muse-spark-1.3", "muse-spark-1.2")
}
