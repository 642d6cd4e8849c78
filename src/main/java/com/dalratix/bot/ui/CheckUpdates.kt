/*
 * Click handler that shows a progress message, then on the IO dispatcher checks for an update and
 * sends the queued feedback in that order. It finally writes one of three status messages to the
 * shared state: a newer version, the isPlaceholder case, or already up to date.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalratix.bot.domain.FeedbackQueue
import com.dalratix.bot.domain.DalratixSite
import com.dalratix.bot.domain.UpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("unused")
private class CheckUpdates(
    private val scope: CoroutineScope,
    private val updateStatus: MutableState<String>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the progress text appears at once while the work runs.
        SettingsStateAccess.setUpdateStatusState(updateStatus, "Verificando atualizações…")
        scope.launch {
            val info = withContext(Dispatchers.IO) { UpdateChecker.checkForUpdate(context) }
            // Runs after the check, whatever the check returned.
            withContext(Dispatchers.IO) { FeedbackQueue.trySendAll(context) }
            // A non-null result is checked first; for example, version 2.1 with blank notes gives
            // the message with no extra line, while non-blank notes follow a line break.
            SettingsStateAccess.setUpdateStatusState(updateStatus,
                if (info != null) {
                    " Existe uma versão mais atualizada (${info.latestVersion}). " +
                        "Atualize pelo site oficial." +
                        if (info.notes.isNotBlank()) "\n${info.notes}" else ""
                } else if (DalratixSite.isPlaceholder()) {
                    "O site oficial ainda não foi publicado, então não dá para verificar agora. " +
                        "Quando ele estiver no ar, a verificação passa a funcionar automaticamente."
                } else {
                    "✓ Você já está na versão mais recente."
                },
            )
        }
    }
}
