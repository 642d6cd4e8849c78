/*
 * Writes the last chat message to a file in the store's generated directory, then records it on
 * the main thread. When isCsv is set and the text contains '|', the table rows become a
 * semicolon-separated .csv file; otherwise the raw text goes to a .md file. A GeneratedItem is
 * then listed, a confirmation message is appended and everything is persisted.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.ChatMessage
import com.dalratix.bot.data.Conversation
import com.dalratix.bot.data.GeneratedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveLastAsFileWork(
    isCsv: Boolean,
    last: ChatMessage,
    controller: ChatController,
    conv: Conversation
) {
            val file: java.io.File
            if (isCsv && last.text.contains("|")) {
                // Markdown table rows become ';'-separated CSV lines; separator rows are skipped
                val csvLines = last.text.lines()
                    .filter { it.trim().startsWith("|") && !it.contains("---") }
                    .map { row ->
                        row.trim().trim('|').split("|")
                            .joinToString(";") { it.trim().replace("**", "") }
                    }
                file = java.io.File(controller.store.generatedDir, "planilha_${System.currentTimeMillis()}.csv")
                file.writeText(csvLines.joinToString("\n"))
            } else {
                file = java.io.File(controller.store.generatedDir, "arquivo_${System.currentTimeMillis()}.md")
                file.writeText(last.text)
            }
            // Only the list and message updates switch to Dispatchers.Main; the file writes above
            // run on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                // Index 0 keeps the newest item first. A spreadsheet is an export, as saveLastAsFile files it.
                controller.generated.add(0, GeneratedItem(name = file.name, path = file.absolutePath, type = if (file.name.endsWith(".csv")) "export" else "document", prompt = conv.title))
                conv.messages.add(ChatMessage(role = "assistant", text = "Salvei como arquivo **${file.name}** na Biblioteca de Arquivos."))
                controller.persistAll()
            }
}
