/*
 * No-argument callback that resets the shared delete-mode state to null.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

internal class ClearDeleteModeAction(private val deleteMode: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        deleteMode.value = null
    }
}
