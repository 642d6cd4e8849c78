/*
 * Stores each edit to the app-password field exactly as typed. Spaces are removed only when
 * GmailConnectAction runs.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

private class UpdateGmailAppPassword(private val gmailAppPassword: MutableState<String>) : (String) -> Unit {
            override fun invoke(text: String) {
                gmailAppPassword.value = text
            }
        }
