/*
 * Callback that copies each edited text into the shared display-name state, untrimmed.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

class DisplayNameChanged(
    private val displayName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        displayName.value = text
    }
}
