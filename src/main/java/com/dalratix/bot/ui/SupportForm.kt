/*
 * Builds the support form from locally remembered states. Chips choose the kind and, for reports,
 * a category, and two fields hold the text and an optional contact. Buttons launch supportReply or
 * submitSupportFeedback in the composition's coroutine scope. Those helpers receive the states
 * themselves and write their results back, and this function then shows them: an answer, a status
 * line, a share button for the last payload and the pending-queue count with a retry.
 */
package com.dalratix.bot.ui

import android.content.Intent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalratix.bot.domain.FeedbackQueue
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Formulário de ajuda, bug, feedback e denúncia: dificuldades podem ter resposta na hora; o resto
 * vai para a fila de envio ao desenvolvedor.
 */
@Composable
fun SupportForm(controller: ChatController, initialKind: String, initialText: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so initialKind and initialText only seed the first composition; if
    // the caller passes new values later, the chosen kind and typed text stay as they are.
    val type = remember { mutableStateOf(initialKind) }
    // Defaults to the first report category and keeps its value when the kind changes away from
    // denuncia. It is passed to submitSupportFeedback whatever the kind.
    val category = remember { mutableStateOf("Conteúdo ofensivo") }
    val text = remember { mutableStateOf(initialText) }
    val contact = remember { mutableStateOf("") }
    val lastPayload = remember { mutableStateOf<JSONObject?>(null) }
    // Read from FeedbackQueue once, on first composition. After that only submitSupportFeedback
    // and refreshSupportQueue, which receive this state, can change it.
    val queueCount = remember { mutableStateOf(FeedbackQueue.pendingCount(context)) }
    val status = remember { mutableStateOf<String?>(null) }
    val queueStatus = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf<String?>(null) }
    val answerIsLocal = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }

    // One column, so the form also stacks inside a dialog (ReportDialog).
    Column {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first value of each pair is what type stores and is compared against; the second
            // is only the label. An initialKind outside these four selects no chip and hides the
            // category row and the reply button, but sending is still possible.
            listOf("dificuldade" to "Dificuldade", "bug" to "Bug", "feedback" to "Feedback", "denuncia" to "Denúncia").forEach { (kind, label) ->
                FilterChip(selected = type.value == kind, onClick = { type.value = kind }, label = { Text(label) })
            }
        }
        if (type.value == "denuncia") {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("Conteúdo ofensivo", "Informação falsa", "Conteúdo perigoso", "Outro").forEach { c ->
                    FilterChip(selected = category.value == c, onClick = { category.value = c }, label = { Text(c) })
                }
            }
        }
        OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth().padding(top = 6.dp), label = { Text("Descreva o que aconteceu") })
        FieldGuideText(FieldGuides.supportText)
        OutlinedTextField(contact.value, { contact.value = it }, Modifier.fillMaxWidth().padding(top = 6.dp), label = { Text("Contato (opcional)") }, singleLine = true)
        FieldGuideText(FieldGuides.supportContact)
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (type.value == "dificuldade") {
                // busy is set before launching so the button disables at once. Both buttons read
                // the same flag, and within this function only the two helpers that receive busy
                // can clear it. Blank text, such as only spaces, also disables them.
                Button(enabled = !busy.value && text.value.isNotBlank(), onClick = {
                    busy.value = true
                    scope.launch { supportReply(controller, text, answerIsLocal, answer, busy) }
                }) { Text("Responder agora") }
            }
            OutlinedButton(enabled = !busy.value && text.value.isNotBlank(), onClick = {
                busy.value = true
                scope.launch { submitSupportFeedback(context, type, category, text, contact, lastPayload, queueCount, status, busy) }
            }) { Text("Enviar ao desenvolvedor") }
        }
        answer.value?.let {
            // answerIsLocal starts true, so the label reads as local help unless supportReply sets
            // it to false.
            Text(if (answerIsLocal.value) "Resposta da ajuda local:" else "Resposta da IA:", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        status.value?.let { Text(it, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall) }
        // lastPayload is written only by submitSupportFeedback. Once it is set, the button sends
        // FeedbackQueue.shareText of it as plain text through the system chooser.
        lastPayload.value?.let { payload ->
            OutlinedButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, FeedbackQueue.shareText(payload))
                context.startActivity(Intent.createChooser(send, "Compartilhar com o desenvolvedor"))
            }, modifier = Modifier.padding(top = 6.dp)) { Text("Compartilhar por outro app") }
        }
        if (queueCount.value > 0) {
            Text("${queueCount.value} mensagem(ns) na fila deste aparelho.", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
            // The retry button neither checks nor sets busy, so it can run while a send is in
            // progress.
            OutlinedButton(onClick = { scope.launch { refreshSupportQueue(context, queueCount, queueStatus) } }) { Text("Tentar enviar a fila") }
            if (queueStatus.value.isNotBlank()) Text(queueStatus.value, style = MaterialTheme.typography.bodySmall)
        }
    }
}
