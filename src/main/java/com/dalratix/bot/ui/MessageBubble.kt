/*
 * Draws one chat message as a bubble and renders its text with a light Markdown reader.
 * `MessageBubble` places an inline image or an attachment button, the text through `MarkdownText`,
 * and an action row with copy, speak, feedback, regenerate or edit, share and report.
 * `MarkdownText` splits the text on triple backticks: odd-numbered parts become code blocks and
 * even-numbered parts become prose. A code block tagged `file:` or `zip:` becomes a card that
 * exports the code through the controller and adds the result to the file library. The only local
 * state is the report-dialog flag; speaking state is read from `controller.speakingId`.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The label is chosen by `msg.kind`, with an icon and a Portuguese fallback word when
 * `attachmentName` is null. Any other kind gets the generic paperclip label.
 */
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

/**
 * `streaming` only hides the action row. The calls in ChatScreen do not pass it, so there it stays
 * false.
 */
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
    // Only the exact role "user" is drawn as the user's bubble. Every other role is drawn on the
    // assistant side, left-aligned.
    val isUser = msg.role == "user"
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
    ) {
        // User bubbles fill 88% of the width and align to the end. Other bubbles fill 96% and
        // align to the start.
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
                // file gets no image and also no download button (see below).
                if (msg.attachmentPath != null && msg.kind == "image") {
                    // Decoding is keyed on the path, so the file is read once per path and not on
                    // every recomposition. A file that cannot be decoded yields null, and
                    // exceptions are also mapped to null.
                    val bmp = remember(path) {
                        try { BitmapFactory.decodeFile(path) } catch (_: Exception) { null }
                    }
                    if (bmp != null) {
                        // Tapping the inline image calls `openAttachment` with the whole message.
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
                // The text is always rendered, even when the message carries only an attachment.
                MarkdownText(text = msg.text, onDarkBubble = isUser, controller = controller)
                // Any message with an attachment name gets a download button, unless it is an
                // image. Images are reached only through the inline picture.
                if (msg.attachmentName != null && msg.kind != "image") {
                    Spacer(Modifier.height(6.dp))
                    OutlinedButton(onClick = { downloadAttachment(msg, context) }) { AttachmentButtonLabel(msg) }
                }
            }
        }
        // The action row sits below the bubble and is not drawn while `streaming` is true.
        if (!streaming) Row {
            // Copies the raw message text, including Markdown markers and code fences.
            IconButton(onClick = { clipboard.setText(AnnotatedString(msg.text)); Toast.makeText(context, "Copiado", Toast.LENGTH_SHORT).show() }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.ContentCopy, "Copiar", modifier = Modifier.size(15.dp)) }
            if (!isUser) {
                // Shows the stop icon while the controller's `speakingId` equals this message's
                // id. The same button then calls `toggleSpeak` for this message.
                val speaking = controller.speakingId == msg.id
                IconButton(onClick = { controller.toggleSpeak(msg.id, msg.text) }, modifier = Modifier.size(32.dp)) {
                    Icon(
                        if (speaking) Icons.Default.Stop else Icons.Default.VolumeUp,
                        if (speaking) "Parar de falar" else "Ouvir",
                        modifier = Modifier.size(15.dp)
                    )
                }
                // The thumbs-up button only shows a toast. It sends nothing to the controller.
                IconButton(onClick = { Toast.makeText(context, "Obrigado pelo feedback!", Toast.LENGTH_SHORT).show() }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.ThumbUp, "Feedback positivo", modifier = Modifier.size(15.dp)) }
                // The regenerate button appears only on the bubble that ChatScreen marked as the
                // last assistant reply.
                if (isLastAssistant) IconButton(onClick = { controller.regenerate() }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Refresh, "Regenerar", modifier = Modifier.size(15.dp)) }
            } else {
                // The edit lambda is remembered per callback and message, so it is rebuilt when
                // either of them changes.
                val editText = remember(onEditUser, msg) { { onEditUser(msg.text) } }
                IconButton(onClick = editText, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Edit, "Editar", modifier = Modifier.size(15.dp)) }
            }
            IconButton(onClick = { shareText(context, "DalratixBot", msg.text) }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Share, "Compartilhar", modifier = Modifier.size(15.dp)) }
            // Setting the flag shows the report dialog, which is drawn after this column, outside
            // the bubble layout.
            IconButton(onClick = { showReport = true }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Flag, "Denunciar", modifier = Modifier.size(15.dp)) }
        }
    }
    // The dialog is prefilled with the first 500 characters of the message in quotes, followed by
    // a reason prompt. Dismissing it clears the flag.
    if (showReport) ReportDialog(controller, "Denúncia sobre esta mensagem do DalratixBot:\n\"${msg.text.take(500)}\"\n\nMotivo: ", { showReport = false })
}


@Composable
fun MarkdownText(text: String, onDarkBubble: Boolean, controller: ChatController? = null) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The split alternates prose and code. For example, "a```kotlin\nx\n```b" gives ["a",
    // "kotlin\nx\n", "b"], and index 1 becomes a code block. An unclosed fence such as "a```x"
    // gives ["a", "x"], so the trailing "x" is rendered as code.
    val parts = remember(text) { text.split("```") }
    Column {
        parts.forEachIndexed { idx, part ->
            if (idx % 2 == 1) { // code block
                // Drops the tag line and trailing whitespace. When a part has no newline,
                // `substringAfter` returns the whole string: "```print(1)```" gives code
                // "print(1)" and also the tag "print(1)".
                val code = part.substringAfter("\n").trimEnd()
                val lang = part.lineSequence().firstOrNull()?.trim().orEmpty()
                // Can this code be turned into a downloadable file in the Files Library?
                val fileMatch = Regex("^(file|zip):(.+)$").find(lang)
                if (fileMatch != null) {
                    val kind = fileMatch.groupValues[1] // "file" | "zip"
                    val fname = fileMatch.groupValues[2].trim()
                    // Exports the code as "zip" or "html", adds the saved file to the library
                    // folder, shows a snackbar, then offers an ACTION_VIEW chooser. With a null
                    // controller, nothing happens.
                    fun openInBrowser() {
                        val ftype = if (kind == "zip") "zip" else "html"
                        // Inside the callback, `controller` is smart-cast to non-null, because it
                        // is a parameter and the safe call has already passed.
                        controller?.exportArtifact(fname, code, ftype) { saved, localPath ->
                            controller.addAttachment(saved, null, null, localPath, LibraryItem.LIBRARY_FOLDER)
                            controller.snack("Arquivo salvo · baixado na Biblioteca de Arquivos")
                            try {
                                val f = java.io.File(localPath)
                                // The authority must match a FileProvider declared for this
                                // package, and the file must lie under one of that provider's
                                // paths. Otherwise `getUriForFile` throws, which the catch below
                                // silences.
                                val uri = androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
                                val mime = if (kind == "zip") "application/zip" else "text/html"
                                val view = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                                    // The read grant lets the chosen app open the content URI.
                                    // `NEW_TASK` allows starting from a context that may not be an
                                    // activity.
                                    setDataAndType(uri, mime); addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION); addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                context.startActivity(android.content.Intent.createChooser(view, "Abrir arquivo"))
                            } catch (_: Exception) {}
                        }
                    }
                    // Runs the same export and library insert as the open action, but without the
                    // snackbar or the chooser. Tapping both buttons exports the code twice.
                    fun saveFile() {
                        val ftype = if (kind == "zip") "zip" else "html"
                        controller?.exportArtifact(fname, code, ftype) { saved, localPath ->
                            controller.addAttachment(saved, null, null, localPath, LibraryItem.LIBRARY_FOLDER)
                        }
                    }
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.InsertDriveFile, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(fname, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                                // The subtitle says the file is already saved, but the code is
                                // exported only when a button is tapped.
                                Text(if (kind == "zip") "Arquivo ZIP · salvo na Biblioteca de Arquivos" else "Arquivo · salvo na Biblioteca de Arquivos", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                            }
                            OutlinedButton(onClick = ::openInBrowser) { Text("Abrir") }
                            Spacer(Modifier.width(6.dp))
                            // Both buttons take references to the local functions, so each tap
                            // starts a new export.
                            OutlinedButton(onClick = ::saveFile) { Text("Baixar") }
                        }
                    }
                } else {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                // A block without a tag is labelled "código". Otherwise the label
                                // is the trimmed first line as written.
                                Text(if (lang.isBlank()) "código" else lang, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
                                // Copies only the code body, without the tag line.
                                IconButton(onClick = { clipboard.setText(AnnotatedString(code)) }, modifier = Modifier.size(24.dp)) {
                                    Icon(Icons.Default.ContentCopy, contentDescription = "Copiar", tint = KwTextMuted, modifier = Modifier.size(14.dp))
                                }
                            }
                            Text(code, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            } else { // prose, with light header/bullet handling
                // Each prose line is trimmed before matching, so indentation is lost and nested
                // lists come out flat.
                part.lines().forEach { raw ->
                    val l = raw.trim()
                    when {
                        // A blank line becomes a 4 dp gap rather than an empty Text.
                        l.isEmpty() -> Spacer(Modifier.height(4.dp))
                        // Markdown table row → render readable columns with a "•" separator
                        l.startsWith("|") && l.endsWith("|") -> {
                            // For example, "| **A** | b |" becomes "A •  b". Bold markers are
                            // removed from each cell.
                            val cells = l.trim('|').split("|").joinToString(" •  ") { it.trim().replace("**", "") }
                            Text(cells, fontSize = 13.5.sp, modifier = Modifier.background(MaterialTheme.colorScheme.surface).padding(4.dp).fillMaxWidth())
                        }
                        // Heading levels 3, 2 and 1 get 16, 17 and 18 sp. `drop` removes the
                        // marker and its space, and only `**` is stripped, so a single `*` stays
                        // visible.
                        l.startsWith("### ") -> Text(
                            l.drop(4).replace("**", ""),
                            fontWeight = FontWeight.Bold, fontSize = 16.sp
                        )
                        l.startsWith("## ") -> Text(
                            l.drop(3).replace("**", ""),
                            fontWeight = FontWeight.Bold, fontSize = 17.sp
                        )
                        l.startsWith("# ") -> Text(
                            l.drop(2).replace("**", ""),
                            fontWeight = FontWeight.Bold, fontSize = 18.sp
                        )
                        // Both "- " and "• " become a "•  " bullet, indented 6 dp.
                        l.startsWith("- ") || l.startsWith("• ") -> Text(
                            "•  " + l.drop(2).replace("**", ""),
                            fontSize = 14.5.sp, modifier = Modifier.padding(start = 6.dp)
                        )
                        // Numbered list ("1. item") → indent one level, keep the number
                        l.matches(Regex("^\\d+\\. .*")) -> Text(
                            l.replace("**", ""),
                            fontSize = 14.5.sp, modifier = Modifier.padding(start = 6.dp)
                        )
                        else -> Text(
                            l.replace("**", ""),
                            fontSize = 14.5.sp
                        )
                    }
                }
            }
        }
    }
}
