/*
 * Opens the account settings page for app passwords in whatever app handles VIEW intents for a web
 * address. If starting the activity throws, it shows a toast instead of crashing.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal class OpenAppPasswordPage(private val context: Context) : () -> Unit {
            override fun invoke() {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://myaccount.google.com/apppasswords")))
                } catch (e: Exception) {
                    Toast.makeText(context, "Não consegui abrir a página de senhas de app", Toast.LENGTH_SHORT).show()
                }
            }
        }
