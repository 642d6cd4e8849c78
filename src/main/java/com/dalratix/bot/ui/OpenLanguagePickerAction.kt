/*
 * Callback that only sets the shared picker flag to true and never clears it.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

class OpenLanguagePickerAction(
    private val showLanguagePicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLanguagePicker.value = true
    }
}
