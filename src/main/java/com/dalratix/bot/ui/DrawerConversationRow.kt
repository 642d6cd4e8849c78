package com.dalratix.bot.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.dalratix.bot.data.Conversation
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset

/** One conversation in the drawer: tap to open it, and a menu with its actions. */
@Composable
fun DrawerConversationRow(
    conv: Conversation,
    active: Boolean,
    streaming: Boolean,
    pinned: Boolean,
    onClick: () -> Unit,
    onExport: () -> Unit,
    onExportPdf: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    onTogglePin: () -> Unit,
) {
    val strings = LocalAppStrings.current
    var menuOpen by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<String?>(null) }
    // Read here, so the whole row (its menu's description too) recomposes with the new title.
    val text = renaming
    NavigationDrawerItem(
        label = {
            // Renaming happens in place: the title becomes a field with its Save button.
            if (text != null) Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(text, { renaming = it }, Modifier.weight(1f), singleLine = true, label = { Text("Título") })
                TextButton(onClick = { if (text.isNotBlank()) onRename(text.trim()); renaming = null }) { Text("Salvar") }
            } else Row(verticalAlignment = Alignment.CenterVertically) {
                if (pinned) Icon(Icons.Default.PushPin, "Fixada", Modifier.size(14.dp).padding(end = 2.dp))
                Text(conv.title, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (streaming) { Spacer(Modifier.width(6.dp)); CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 2.dp) }
            }
        },
        selected = active,
        onClick = onClick,
        badge = {
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, "Opções de ${conv.title}") }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text(strings.exportTitle) }, onClick = { menuOpen = false; onExport() })
                    DropdownMenuItem(text = { Text("PDF") }, onClick = { menuOpen = false; onExportPdf() })
                    DropdownMenuItem(text = { Text("Renomear") }, onClick = { menuOpen = false; renaming = conv.title })
                    DropdownMenuItem(text = { Text(if (pinned) "Desafixar" else "Fixar") }, onClick = { menuOpen = false; onTogglePin() })
                    DropdownMenuItem(text = { Text(strings.deleteTitle) }, onClick = { menuOpen = false; onDelete() })
                }
            }
        },
    )
}

/** Writes the conversation as an A4 PDF in the cache and opens the share sheet for it. */
fun exportConversationAsPdf(context: Context, conv: Conversation, strings: AppStrings) {
    try {
        val lines = listOf(conv.title, "") + conv.messages.flatMap { m ->
            listOf(if (m.role == "user") "Você:" else "DalratixBot:") +
                m.text.lines().flatMap { raw -> raw.chunked(90).ifEmpty { listOf("") } } + ""
        }
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, conv.title.replace(Regex("[^\\p{L}\\p{Nd} _-]"), "").trim().ifBlank { "conversa" } + ".pdf")
        file.writeBytes(textPdf(lines.chunked(50)))
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, strings.shareTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Toast.makeText(context, "Não foi possível exportar o PDF: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/** A plain PDF 1.4: one A4 page per list of lines, in Helvetica (WinAnsi encoding). */
private fun textPdf(pages: List<List<String>>): ByteArray {
    val ansi = Charset.forName("windows-1252")
    val out = ByteArrayOutputStream()
    val offsets = mutableListOf<Int>()
    fun obj(body: String, stream: ByteArray? = null) {
        offsets += out.size()
        out.write("${offsets.size} 0 obj\n$body\n".toByteArray(ansi))
        if (stream != null) { out.write("stream\n".toByteArray()); out.write(stream); out.write("\nendstream\n".toByteArray()) }
        out.write("endobj\n".toByteArray())
    }
    out.write("%PDF-1.4\n".toByteArray())
    obj("<< /Type /Catalog /Pages 2 0 R >>")
    obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>")
    obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
    pages.forEachIndexed { i, page ->
        obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>")
        // Each line is shown, then T* moves down one leading (15 pt).
        val text = page.joinToString("", "BT /F1 11 Tf 15 TL 40 802 Td\n", "ET") {
            "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T*\n"
        }.toByteArray(ansi)
        obj("<< /Length ${text.size} >>", text)
    }
    val xref = out.size()
    out.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
        "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
    return out.toByteArray()
}
