package com.dalratix.bot.ui

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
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
import androidx.compose.material3.AlertDialog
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
import java.io.File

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
    NavigationDrawerItem(
        label = {
            Row(verticalAlignment = Alignment.CenterVertically) {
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
                    DropdownMenuItem(text = { Text(strings.export) }, onClick = { menuOpen = false; onExport() })
                    DropdownMenuItem(text = { Text("PDF") }, onClick = { menuOpen = false; onExportPdf() })
                    DropdownMenuItem(text = { Text("Renomear") }, onClick = { menuOpen = false; renaming = conv.title })
                    DropdownMenuItem(text = { Text(if (pinned) "Desafixar" else "Fixar") }, onClick = { menuOpen = false; onTogglePin() })
                    DropdownMenuItem(text = { Text(strings.delete) }, onClick = { menuOpen = false; onDelete() })
                }
            }
        },
    )
    renaming?.let { text ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Renomear conversa") },
            text = { OutlinedTextField(text, { renaming = it }, singleLine = true, label = { Text("Título") }) },
            confirmButton = {
                TextButton(onClick = { if (text.isNotBlank()) onRename(text.trim()); renaming = null }) { Text("Salvar") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(strings.cancel) } },
        )
    }
}

/** Writes the conversation as an A4 PDF in the cache and opens the share sheet for it. */
fun exportConversationAsPdf(context: Context, conv: Conversation, strings: AppStrings) {
    try {
        val pdf = PdfDocument()
        val paint = Paint().apply { textSize = 11f }
        val width = 595; val height = 842; val margin = 40f; val lineHeight = 15f
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        var y = height.toFloat()
        fun line(text: String) {
            if (y + lineHeight > height - margin) {
                page?.let { pdf.finishPage(it) }
                page = pdf.startPage(PdfDocument.PageInfo.Builder(width, height, ++pageNumber).create())
                y = margin
            }
            page!!.canvas.drawText(text, margin, y, paint)
            y += lineHeight
        }
        line(conv.title)
        line("")
        conv.messages.forEach { m ->
            line(if (m.role == "user") "Você:" else "DalratixBot:")
            m.text.lines().forEach { raw -> raw.chunked(90).ifEmpty { listOf("") }.forEach { line(it) } }
            line("")
        }
        page?.let { pdf.finishPage(it) }
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, conv.title.replace(Regex("[^\\p{L}\\p{Nd} _-]"), "").trim().ifBlank { "conversa" } + ".pdf")
        file.outputStream().use { pdf.writeTo(it) }
        pdf.close()
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, strings.share).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Toast.makeText(context, "Não foi possível exportar o PDF: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
