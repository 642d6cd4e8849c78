/*
 * Starts Gmail authorization for the given scopes when invoked as a no-argument function, and
 * reports each stage by writing Portuguese messages into gmailStatus. The context must be an
 * Activity; otherwise it stops before contacting Google. On success, either the consent screen is
 * launched through gmailAuthLauncher, whose result is not handled here, or the returned access
 * token goes to saveGmailToken together with callbacks that write gmailStatus and gmailEmail. A
 * failure also ends as a status message.
 */
package com.dalratix.bot.ui

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.dalratix.bot.data.AppStore
import kotlinx.coroutines.CoroutineScope

// Requests Gmail authorization; shows Google's consent screen when needed, otherwise saves the token.
internal class GmailAuthAction(
    private val context: Context,
    private val gmailScopes: List<Scope>,
    private val gmailStatus: MutableState<String>,
    private val gmailAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val store: AppStore,
    private val scope: CoroutineScope,
    private val gmailEmail: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // A safe cast, so a context that is not an Activity gives null instead of throwing.
        val activity = context as? Activity
        if (activity == null) {
            gmailStatus.value = "Não consegui abrir a autorização do Google nesta tela."
            return
        }
        // This is set before the asynchronous call, so the progress text stays visible until a
        // listener replaces it.
        gmailStatus.value = "Abrindo autorização do Google..."
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(gmailScopes)
            .build()
        Identity.getAuthorizationClient(activity)
            .authorize(request)
            .addOnSuccessListener { result ->
                if (result.hasResolution()) {
                    // launch returns Unit, which is non-null, so the elvis branch runs only when
                    // pendingIntent is null.
                    result.pendingIntent?.let { gmailAuthLauncher.launch(IntentSenderRequest.Builder(it.intentSender).build()) }
                        ?: run { gmailStatus.value = "O Google pediu autorização, mas não devolveu a tela de consentimento." }
                } else {
                    saveGmailToken(store, scope, { gmailStatus.value = it }, { gmailEmail.value = it }, result.accessToken)
                }
            }
            .addOnFailureListener {
                // When the exception has no message, the exception's simple class name is shown
                // instead.
                gmailStatus.value = " Não consegui iniciar a autorização do Gmail: ${it.message ?: it.javaClass.simpleName}. Confira o projeto no Google Cloud (Gmail API ativada + cliente OAuth Android com o pacote e SHA-1 abaixo)."
            }
    }
}
