/*
 * Sends the prompt to the llm with empty history and memories. It always uses the mode key "chat",
 * whatever the controller's current mode is.
 */
package com.dalratix.bot.ui

internal class TitleGeneration(
    private val controller: ChatController,
    private val prompt: String
) {
    suspend fun generate(): String {
        return controller.llm.generate(
            prompt,
            emptyList(),
            "chat",
            emptyList()
        )
    }
}
