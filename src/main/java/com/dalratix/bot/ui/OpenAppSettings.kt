/*
 * Click handler that opens the system details screen for this app, using a package URI built from
 * the context's package name.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

@Suppress("unused")
private class OpenAppSettings(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val i = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.packageName),
        )
        context.startActivity(i)
    }
}
