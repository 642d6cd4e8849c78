/*
 * Builds short conversation titles in two ways: a local heuristic that turns the user's text into
 * up to six keywords, and a filter for titles from a language model. summarize always returns
 * non-empty text, while cleanLlmTitle returns null when it rejects a title.
 */
package com.dalratix.bot.domain

object TitleSummarizer {

    private val stopwords = setOf(
        "oi", "olá", "ola", "ei", "bom", "boa", "dia", "tarde", "noite",
        "por", "favor", "pfv", "crie", "cria", "criar", "gere", "gera", "gerar",
        "faça", "faz", "fazer", "escreva", "escreve", "monte", "monta",
        "quero", "queria", "preciso", "pode", "poderia", "consegue", "me", "mim",
        "uma", "um", "uns", "umas", "o", "a", "os", "as", "de", "do", "da",
        "dos", "das", "em", "no", "na", "nos", "nas", "para", "pra", "com", "sem",
        "que", "e", "ou", "eu", "você", "voce", "sobre", "isso", "esse", "essa",
        "este", "esta", "meu", "minha", "seu", "sua", "ao", "à", "como", "qual",
        "quais", "quando", "onde", "ajuda", "ajudar", "explica", "explicar",
        "fala", "falar",
    )

    /** Heuristic short title built from the user's text. */
    fun summarize(userText: String): String {
        // Punctuation becomes spaces instead of being deleted, so "plano,ideia" still splits into
        // two words.
        val normalized = userText.lowercase().replace(Regex("[^\\p{L}\\p{Nd}\\s]"), " ")
        val text = normalized.replace(Regex("\\s+"), " ").trim()
        if (text.isBlank()) return "Nova conversa"

        // Words of one or two letters are dropped, as are stopwords. If nothing is left, the raw
        // words are used instead, e.g. "oi eu" gives "Oi eu".
        val tokens = text.split(" ").filter { it.length > 2 && it !in stopwords }
        val pick = (if (tokens.isEmpty()) text.split(" ") else tokens).take(6)
        var title = pick.joinToString(" ").trim()
        if (title.isBlank()) return "Nova conversa"

        title = title.replaceFirstChar { it.uppercase() }
        // Cuts back to the last space within 48 characters so no word is split. A single word with
        // no space stays cut at 48.
        if (title.length > 48) {
            title = title.take(48).substringBeforeLast(" ").trim()
        }
        return title
    }

    /** Normalize a title returned by the LLM, or null if it looks invalid/error-like. */
    fun cleanLlmTitle(raw: String): String? {
        // Keeps only the first line and strips quotes, periods and spaces. Empty input fails the
        // length check below.
        var t = raw.lines().firstOrNull()?.trim()?.trim('"', '“', '”', '.', ' ')?.trim() ?: ""
        if (t.length !in 4..60) return null
        // Titles that look like warnings, links, code or setup messages are rejected.
        if (t.contains("⚠") || t.contains("http", ignoreCase = true) || t.contains("```")) return null
        if (t.contains("modo local", ignoreCase = true) || t.contains("chave de api", ignoreCase = true)) return null
        return t.replaceFirstChar { it.uppercase() }
    }
}
