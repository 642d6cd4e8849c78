/*
 * Moves TitleGeneration onto the IO dispatcher, so the caller suspends instead of blocking its own
 * thread while the title is generated.
 */
package com.dalratix.bot.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class TitleGenerationOnIo(
    private val controller: ChatController,
    private val prompt: String
) {
    suspend fun run(): String = withContext(Dispatchers.IO) {
        TitleGeneration(controller, prompt).generate()
    }
}
