/*
 * Deletes a saved voice by id. It filters the voice out of the shared list and passes the result
 * to the store. It also clears the active voice id when that id matched.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.SavedVoice

class DeleteVoiceAction(
    private val store: AppStore,
    private val v: SavedVoice,
    private val voices: MutableState<MutableList<SavedVoice>>,
) : () -> Unit {
    override fun invoke() {
        // Assigning a fresh list, instead of mutating the held one, is what lets the MutableState
        // register a change.
        voices.value = voices.value.filter { it.id != v.id }.toMutableList()
        store.saveVoices(voices.value)
        if (store.activeVoiceId == v.id) store.activeVoiceId = ""
    }
}
