/*
 * No-argument callback that discards the staged backup text by setting the pending-import state to
 * null.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

internal class ClearPendingImportAction(private val pendingImport: MutableState<String?>) :
    () -> Unit {
    override fun invoke() {
        pendingImport.value = null
    }
}
