package com.dalratix.bot.ui

/** What the chat's loading row says the assistant is doing. */
enum class GenerationPhase { THINKING, WAITING_SERVER, DOCUMENT, IMAGE, CHAT }

/** Where saved artifacts are listed. */
object LibraryItem {
    const val LIBRARY_FOLDER = "Biblioteca de Arquivos"
}
