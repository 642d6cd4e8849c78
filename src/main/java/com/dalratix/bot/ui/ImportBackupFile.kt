/*
 * Reads a picked backup file and stages its text for ImportBackupAction while clearing the
 * password field; an unreadable or blank file only sets an error status.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun importBackupFile(
    context: Context,
    uri: Uri,
    status: MutableState<String>,
    pendingImport: MutableState<String?>,
    importPassword: MutableState<String>,
) {
    val text = readBackupContent(context, uri)
    if (text.isNullOrBlank()) {
        status.value = " Não consegui ler esse arquivo de backup."
    } else {
        pendingImport.value = text
        importPassword.value = ""
    }
}
