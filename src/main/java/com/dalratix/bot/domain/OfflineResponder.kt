package com.dalratix.bot.domain

import java.text.Normalizer

/**
 * The answer when no provider key is set (or the provider failed): greetings, the saved memories
 * and the app's own help, all on the device, with a pointer to where the key goes.
 */
object OfflineResponder {

    fun respond(userText: String, mode: String, displayName: String, memories: List<String>, appLanguage: String): String {
        val en = appLanguage.startsWith("en")
        val t = Normalizer.normalize(userText.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").trim()
        val who = if (displayName.isNotBlank()) ", $displayName" else ""
        val keyHint = if (en) "For full AI answers, choose a provider and paste your API key in Settings > LLM Reasoning."
            else "Para respostas completas da IA, escolha um provedor e cole sua chave de API em Configurações > Raciocínio LLM."
        val answer = when {
            Regex("^(oi|ola|hey|hi|hello|bom dia|boa tarde|boa noite|good (morning|afternoon|evening))\\b").containsMatchIn(t) ->
                if (en) "Hi$who! I'm answering in local mode, without an API key." else "Olá$who! Estou respondendo no modo local, sem chave de API."
            Regex("\\b(lembra|memoria|memorias|remember|memories)\\b").containsMatchIn(t) ->
                when {
                    memories.isEmpty() -> if (en) "I have no saved memories yet. Say \"lembre que …\" to save one." else "Ainda não tenho memórias salvas. Diga “lembre que …” para salvar uma."
                    en -> "What I remember about you:\n" + memories.joinToString("\n") { "• $it" }
                    else -> "O que eu lembro sobre você:\n" + memories.joinToString("\n") { "• $it" }
                }
            mode == "create" ->
                if (en) "Creating code and files needs an AI provider: in local mode I can't write it." else "Criar código e arquivos precisa de um provedor de IA: no modo local não consigo escrever isso."
            else -> LocalHelpResponder.respond(userText)
        }
        return "$answer\n\n$keyHint"
    }
}
