/*
 * Saves the form's feedback to the device queue, then tries to send every pending item on the IO
 * dispatcher and writes the results back into Compose state. lastPayload gets the new payload, and
 * queueCount is re-read after the send attempt. The status text depends on both the send result
 * and that count. busy is cleared only as the last step.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalratix.bot.domain.FeedbackQueue
import com.dalratix.bot.domain.DalratixSite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Queues the feedback, tries to send everything pending and reports the outcome.
internal suspend fun submitSupportFeedback(
    context: Context,
    type: MutableState<String>,
    category: MutableState<String>,
    text: MutableState<String>,
    contact: MutableState<String>,
    lastPayload: MutableState<JSONObject?>,
    queueCount: MutableState<Int>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Category is kept only when the type is "denuncia"; any other type queues an empty category.
    val payload = FeedbackQueue.enqueue(
        context,
        type.value,
        if (type.value == "denuncia") category.value else "",
        text.value,
        contact.value,
    )
    lastPayload.value = payload
    val sent = withContext(Dispatchers.IO) {
        FeedbackQueue.trySendAll(context)
    }
    queueCount.value = FeedbackQueue.pendingCount(context)
    status.value = when {
        // Success needs both a send and an empty queue. For example, sent = 1 with 2 items still
        // pending falls through to one of the queued messages.
        sent > 0 && queueCount.value == 0 ->
            "✓ Enviado ao desenvolvedor. Obrigado!"
        DalratixSite.isPlaceholder() ->
            "Guardado na fila deste aparelho. O canal de envio pelo site " +
                "ainda não está no ar, então ele ainda NÃO chegou ao desenvolvedor. " +
                "Você pode compartilhar agora por outro app no botão abaixo, " +
                "ou ele será enviado quando o site estiver publicado."
        else ->
            "Guardado na fila deste aparelho (sem conexão agora?). " +
                "Ele será reenviado automaticamente; ainda não chegou ao desenvolvedor."
    }
    // The text is cleared whenever anything was sent; otherwise it stays in the field.
    if (sent > 0) text.value = ""
    busy.value = false
}
