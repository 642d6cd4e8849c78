package com.dalratix.bot.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the picked file as UTF-8 text; null when it can't be opened or read
internal suspend fun readBackupContent(context: Context, uri: Uri): String? {
    // Content resolver reads run on the IO dispatcher, off the caller's thread.
    return withContext(Dispatchers.IO) {
        try {
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        } catch (e: Exception) {
            null
        }
    }
}
