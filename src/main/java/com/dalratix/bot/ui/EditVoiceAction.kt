/*
 * Starts editing a saved voice: it marks the voice as the one being edited and preloads its name
 * and provider voice id into the two text-field states.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

import com.dalratix.bot.data.SavedVoice

class EditVoiceAction(
    private val v: SavedVoice,
    private val editingVoice: MutableState<SavedVoice?>,
    private val newVoiceName: MutableState<String>,
    private val newVoiceId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingVoice.value = v
        newVoiceName.value = v.name
        newVoiceId.value = v.voiceId
    }
}
