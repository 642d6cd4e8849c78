package com.dalratix.bot.data

/** How the bot should approach a conversation. */
enum class ChatMode(val label: String, val key: String) {
    /**
     * label is display text; key is the short identifier.
     */
    CHAT("Chat / Padrão", "chat"),
    CREATE("Programação / Criar", "create")
}
