/*
 * Tries to send all queued feedback, then rereads the pending count and sets the status: any sent
 * count above zero reports success, zero says messages stay queued.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalratix.bot.domain.FeedbackQueue

internal suspend fun refreshSupportQueue(
    context: Context,
    queueCount: MutableState<Int>,
    status: MutableState<String>,
) {
    val sent = sendQueuedFeedback(context)
    queueCount.value = FeedbackQueue.pendingCount(context)
    status.value =
        if (sent > 0) "✓ $sent mensagem(ns) enviada(s) ao desenvolvedor."
        else "Ainda não foi possível enviar. Elas continuam guardadas na fila."
}
