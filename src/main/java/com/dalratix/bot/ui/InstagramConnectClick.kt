/*
 * Saves a typed Instagram token and checks it. A non-blank input is trimmed into the store and the
 * field is cleared. If a token is then stored, a coroutine fetches a summary on the IO dispatcher
 * and writes a success or error message into the shared status state.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.domain.InstagramRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("FunctionName")
internal class InstagramConnectClick(
    private val store: AppStore,
    private val scope: CoroutineScope,
    private val instagramTokenInput: MutableState<String>,
    private val instagramStatus: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A blank input keeps the token already stored, so a repeat tap re-queries with the saved
        // token.
        if (instagramTokenInput.value.isNotBlank()) {
            store.instagramToken = instagramTokenInput.value.trim()
            instagramTokenInput.value = ""
        }
        if (store.instagramToken.isBlank()) {
            instagramStatus.value = " Cole o token do Instagram primeiro."
            return
        }
        instagramStatus.value = "Consultando seu Instagram..."
        scope.launch {
            // Markdown bold markers are stripped from the summary; on failure, the exception's
            // message or a fallback becomes the status.
            val result = try {
                val summary = withContext(Dispatchers.IO) {
                    InstagramRepository(store).summaryText()
                }
                "✓ Instagram conectado.\n" + summary.replace("**", "")
            } catch (e: Exception) {
                " " + (e.message ?: "Não consegui acessar o Instagram com esse token.")
            }
            instagramStatus.value = result
        }
    }
}
