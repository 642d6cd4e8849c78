package com.dalratix.bot.ui

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dalratix.bot.data.ChatMessage

@Composable
private fun AttachmentButtonLabel(msg: ChatMessage) {
    Text(
        when (msg.kind) {
            "media" -> "🔊 ${msg.attachmentName ?: "mídia"}"
            "file" -> "📄 ${msg.attachmentName ?: "arquivo"}"
            "image" -> "🖼️ ${msg.attachmentName ?: "imagem"}"
            else -> "📎 ${msg.attachmentName ?: "anexo"}"
        }
    )
}

@Composable
fun MessageBubble(
    msg: ChatMessage,
    controller: ChatController,
    onEditUser: (String) -> Unit,
    isLastAssistant: Boolean,
    streaming: Boolean = false,
) {
    val context = LocalContext.current
    var showReport by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    val isUser = msg.role == "user"
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (isUser) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (isUser) MaterialTheme.colorScheme.onPrimary
                    else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.fillMaxWidth(if (isUser) 0.88f else 0.96f)
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                val path = msg.attachmentPath
                // An image needs a path to show inline. An image with a null path or an unreadable
                // file gets no image and also no download button (see 103).
                if (msg.attachmentPath != null && msg.kind == "image") {
                    // Decoding reruns only when the path changes. A decode exception becomes null,
                    // so unreadable files show no image and no spacer.
                    val bmp = remember(path) {
                        try { BitmapFactory.decodeFile(path) } catch (_: Exception) { null }
                    }
                    if (bmp != null) {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = msg.attachmentName,
                            modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { openAttachment(context, msg) }
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
                MarkdownText(text = msg.text, onDarkBubble = isUser, controller = controller)
                // This checks the name, not the path. Non-image attachments get a download button
                // even when no path is set.
                if (msg.attachmentName != null && msg.kind != "image") {
                    Spacer(Modifier.height(6.dp))
                    OutlinedButton(onClick = { downloadAttachment(msg, context) }) { AttachmentButtonLabel(msg) }
                }
            }
        }
        // While streaming, the whole action row is left out. It appears once streaming is false.
        if (!streaming) Row {
            IconButton(onClick = { clipboard.setText(AnnotatedString(msg.text)); Toast.makeText(context, "Copiado", Toast.LENGTH_SHORT).show() }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.ContentCopy, "Copiar", modifier = Modifier.size(15.dp)) }
            if (!isUser) {
                // The icon flips to Stop only for the message whose id matches
                // controller.speakingId.
                val speaking = controller.speakingId == msg.id
                IconButton(onClick = { controller.toggleSpeak(msg.id, msg.text) }, modifier = Modifier.size(32.dp)) {
                    Icon(
                        if (speaking) Icons.Default.Stop else Icons.Default.VolumeUp,
                        if (speaking) "Parar de falar" else "Ouvir",
                        modifier = Modifier.size(15.dp)
                    )
                }
                IconButton(onClick = { Toast.makeText(context, "Obrigado pelo feedback!", Toast.LENGTH_SHORT).show() }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.ThumbUp, "Feedback positivo", modifier = Modifier.size(15.dp)) }
                // Regenerate appears only on the last assistant message.
                if (isLastAssistant) IconButton(onClick = { controller.regenerate() }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Refresh, "Regenerar", modifier = Modifier.size(15.dp)) }
            } else {
                // The click lambda is kept until onEditUser or msg changes. It always passes the
                // text of the message it was built for.
                val editText = remember(onEditUser, msg) { { onEditUser(msg.text) } }
                IconButton(onClick = editText, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Edit, "Editar", modifier = Modifier.size(15.dp)) }
            }
            IconButton(onClick = { shareText(context, "DalratixBot", msg.text) }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Share, "Compartilhar", modifier = Modifier.size(15.dp)) }
            IconButton(onClick = { showReport = true }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Flag, "Denunciar", modifier = Modifier.size(15.dp)) }
        }
    }
    // The dialog sits outside the Column, so it does not affect bubble layout. The prefill quotes
    // at most the first 500 characters of the message. Dismissing clears showReport.
    if (showReport) ReportDialog(controller, "Denúncia sobre esta mensagem do DalratixBot:\n\"${msg.text.take(500)}\"\n\nMotivo: ", { showReport = false })
}
