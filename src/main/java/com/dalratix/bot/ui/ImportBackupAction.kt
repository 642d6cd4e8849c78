/*
 * Callback that imports the staged encrypted backup with the typed password, then shows success or
 * the returned error in the status state.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState
import com.dalratix.bot.data.AppStore

internal class ImportBackupAction(
    private val store: AppStore,
    private val onDataChanged: () -> Unit,
    private val pendingImport: MutableState<String?>,
    private val importPassword: MutableState<String>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With nothing staged the call does nothing.
        val blob = pendingImport.value ?: return
        // Returns an error message, or null on success
        val error = store.importEncryptedBackup(blob, importPassword.value)
        // The staged text is dropped even on failure, so retrying after a wrong password means
        // picking the file again.
        pendingImport.value = null
        if (error == null) {
            status.value = "✓ Backup importado: suas APIs e configurações voltaram preenchidas."
            // Only a successful import calls onDataChanged.
            onDataChanged()
        } else status.value = " $error"
    }
}
