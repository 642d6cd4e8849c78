/*
 * Makes a saved voice the active one and shows a short toast with its name. It stores the voice's
 * id, then switches the provider to the voice's provider both in the store and in the provider
 * MutableState, so the two stay in step.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.SavedVoice

class SetActiveVoiceAction(
    private val store: AppStore,
    private val v: SavedVoice,
    private val context: Context,
    private val voiceProvider: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        store.activeVoiceId = v.id
        store.voiceProvider = v.provider  // ativar uma do outro provedor
        voiceProvider.value = v.provider
        Toast.makeText(context, "Voz ativa: ${v.name}", Toast.LENGTH_SHORT).show()
    }
}
