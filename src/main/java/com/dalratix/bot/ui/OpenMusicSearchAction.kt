/*
 * Opens the stored last music YouTube URL with an ACTION_VIEW intent, as a no-argument callback.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.dalratix.bot.data.AppStore

class OpenMusicSearchAction(
    private val context: Context,
    private val store: AppStore
) : () -> Unit {
    override fun invoke() {
        // Any failure starting the activity shows a toast instead of propagating.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(store.lastMusicYoutubeUrl)))
        } catch (e: Exception) {
            Toast.makeText(context, "Não consegui abrir o YouTube", Toast.LENGTH_SHORT).show()
        }
    }
}
