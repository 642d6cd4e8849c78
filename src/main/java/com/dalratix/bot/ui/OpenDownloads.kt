/*
 * Click handler that opens the downloads page through openUrl with this context.
 */
package com.dalratix.bot.ui

import android.content.Context

@Suppress("unused")
private class OpenDownloads(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openUrl(context, "https://bot-site.example/downloads")
    }
}
