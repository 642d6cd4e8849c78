/*
 * Checks the Gmail address and app password typed into two state fields and saves them in
 * AppStore. It then tests an IMAP login on the IO dispatcher and reports the outcome through
 * gmailStatus.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.domain.GmailRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GmailConnectAction(private val scope: CoroutineScope, private val gmailImapEmail: MutableState<String>, private val gmailAppPassword: MutableState<String>, private val gmailStatus: MutableState<String>, private val store: AppStore, private val gmailEmail: MutableState<String>) : () -> Unit {
        override fun invoke() {
            val email = gmailImapEmail.value.trim()
            // Spaces are removed, so a grouped password like "abcd efgh ijkl mnop" counts as 16
            // characters. Only a minimum length is checked, so longer input also passes.
            val password = gmailAppPassword.value.replace(" ", "")
            if (!email.contains("@") || password.length < 16) {
                gmailStatus.value = " Informe seu Gmail e a senha de app de 16 dígitos."
                return
            }
            gmailStatus.value = "Testando conexão com o Gmail..."
            scope.launch {
                val result = try {
                    // The credentials are written to the store before testImapConnection runs, and
                    // GmailRepository receives only the store.
                    store.setGmailImapEmail(email)
                    store.setGmailAppPassword(password)
                    withContext(Dispatchers.IO) {
                        GmailRepository(store).testImapConnection()
                    }
                    gmailEmail.value = email
                    gmailAppPassword.value = ""
                    "✓ Gmail conectado por senha de app: $email. Agora peça no chat: \"mostre meus e-mails não lidos\"."
                } catch (error: Exception) {
                    // On any failure, including one while saving, the stored password is cleared.
                    // The typed field keeps its text for another try.
                    store.setGmailAppPassword("")
                    " " + (error.message ?: "Não consegui conectar ao Gmail com a senha de app.")
                }
                gmailStatus.value = result
            }
        }
    }
