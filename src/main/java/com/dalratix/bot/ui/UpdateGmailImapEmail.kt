/*
 * Stores each edit to the IMAP email field exactly as typed. Trimming happens only in
 * GmailConnectAction.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

private class UpdateGmailImapEmail(private val gmailImapEmail: MutableState<String>) : (String) -> Unit {
            override fun invoke(text: String) {
                gmailImapEmail.value = text
            }
        }
