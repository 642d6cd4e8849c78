/*
 * Turns reads and writes of single Compose MutableState values into plain calls. Each getter
 * returns state.value and each setter replaces it, so composables reading that state recompose;
 * nothing is stored here.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

/** Lê e grava os estados das Configurações que as classes de ação recebem. */
internal object SettingsStateAccess {
    fun newMemoryText(state: MutableState<String>): String = state.value
    fun setNewMemoryText(state: MutableState<String>, text: String) { state.value = text }
    fun locationEnabledState(state: MutableState<Boolean>): Boolean = state.value
    fun setLocationEnabledState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    fun setLocationTextState(state: MutableState<String>, text: String) { state.value = text }
    fun setUpdateStatusState(state: MutableState<String>, text: String) { state.value = text }
}
