/*
 * Click handler that adds the typed memory text through the controller and then empties the input
 * field.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

@Suppress("unused")
private class AddMemoryClick(
    private val controller: ChatController,
    private val newMemory: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only input is ignored and stays in the field, and the trimmed text is added
        // before the field is cleared.
        if (SettingsStateAccess.newMemoryText(newMemory).isNotBlank()) {
            controller.addMemory(SettingsStateAccess.newMemoryText(newMemory).trim(), null)
            SettingsStateAccess.setNewMemoryText(newMemory, "")
        }
    }
}
