/*
 * Text-change handler that copies each edit of the memory field into its shared state.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

@Suppress("unused")
private class NewMemoryChanged(
    private val newMemory: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        SettingsStateAccess.setNewMemoryText(newMemory, text)
    }
}
