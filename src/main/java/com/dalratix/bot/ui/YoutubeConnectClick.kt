/*
 * Starts Google authorization for the given YouTube scopes through the Identity authorization
 * client, which needs an Activity. When Google requires consent, the returned pending intent is
 * handed to the activity-result launcher. When no consent screen is needed, the access token from
 * the result goes straight to saveYoutubeToken. Failures of the authorize task are shown in the
 * status state with the exception message, or with its class name when the message is null.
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

@Suppress("FunctionName")
internal class YoutubeConnectClick(
    private val context: Context,
    private val youtubeScopes: List<Scope>,
    private val youtubeStatus: MutableState<String>,
    private val youtubeAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val store: AppStore,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        // A non-Activity context, such as the application context, cannot host the consent screen,
        // so the click reports an error and stops.
        val act = context as? Activity
        if (act == null) {
            youtubeStatus.value = "Não consegui abrir a autorização do Google nesta tela."
            return
        }
        youtubeStatus.value = "Abrindo autorização do Google..."
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(youtubeScopes)
            .build()
        Identity.getAuthorizationClient(act)
            .authorize(request)
            .addOnSuccessListener { result ->
                if (result.hasResolution()) {
                    val pendingIntent = result.pendingIntent
                    // A resolution without a pending intent leaves nothing to launch, so only a
                    // status message is set.
                    if (pendingIntent != null) {
                        youtubeAuthLauncher.launch(
                            IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                        )
                    } else {
                        youtubeStatus.value = "O Google pediu autorização, mas não devolveu a tela de consentimento."
                    }
                } else {
                    // Usuário já tinha consentido: token chega direto.
                    saveYoutubeToken(store, scope, { youtubeStatus.value = it }, result.accessToken)
                }
            }
            .addOnFailureListener { e ->
                youtubeStatus.value =
                    " Não consegui iniciar a autorização do YouTube: ${e.message ?: e.javaClass.simpleName}. " +
                        "Confira o projeto no Google Cloud (YouTube Data API v3 ativada + cliente OAuth Android com o pacote e SHA-1 da seção do Gmail)."
            }
    }
}
