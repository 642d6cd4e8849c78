/*
 * Revokes the Gmail scopes for the connected account, then clears the local connection state. The
 * local state is cleared even when the revocation throws.
 */
package com.dalratix.bot.ui

import android.accounts.Account
import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.common.api.Scope
import com.dalratix.bot.data.AppStore

internal class GmailDisconnectAction(private val gmailScopes: List<Scope>, private val context: Context, private val store: AppStore, private val gmailEmail: MutableState<String>, private val gmailStatus: MutableState<String>) : () -> Unit {
        override fun invoke() {
            val email = gmailEmail.value
            try {
                // The account is built from gmailEmail as it stands, so an empty value still
                // reaches the builder. Any exception here is ignored, and the local cleanup below
                // runs anyway.
                val request = RevokeAccessRequest.builder().setAccount(Account(email, "com.google")).setScopes(gmailScopes).build()
                Identity.getAuthorizationClient(context).revokeAccess(request)
            } catch (e: Exception) {}
            store.clearGmailConnection()
            gmailEmail.value = ""
            gmailStatus.value = "Gmail desconectado neste aparelho."
        }
    }
