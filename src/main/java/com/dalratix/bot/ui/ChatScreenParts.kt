package com.dalratix.bot.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dalratix.bot.data.ChatMessage
import java.io.File

/** Opens a message's attached file in an app that views it. */
fun openAttachment(context: Context, msg: ChatMessage) {
    msg.attachmentPath?.let { openFile(context, File(it)) } ?: attachmentMissing(context)
}

/** Hands a message's attached file to the share sheet, to save or send it. */
fun downloadAttachment(msg: ChatMessage, context: Context) {
    msg.attachmentPath?.let { shareFile(context, File(it)) } ?: attachmentMissing(context)
}

private fun attachmentMissing(context: Context) =
    Toast.makeText(context, "Anexo indisponível neste aparelho", Toast.LENGTH_SHORT).show()

fun shareText(context: Context, subject: String, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, "Compartilhar").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** A report ("denúncia") about a message: the support form, preset to a report with [prefill]. */
@Composable
fun ReportDialog(controller: ChatController, prefill: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Denunciar") },
        text = { SupportForm(controller = controller, initialKind = "denuncia", initialText = prefill) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Fechar") } },
    )
}
