/*
 * Text-change callback that copies each typed string into the delete-confirmation state, with no
 * checks.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

internal class DeleteConfirmTextAction(private val deleteConfirmText: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(text: String) {
        deleteConfirmText.value = text
    }
}
