package com.dalratix.bot.ui

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.dalratix.bot.data.GeneratedItem
import java.io.File

/**
 * Bundles context and item so sharing can run later as () -> Unit.
 */
class ShareFileAction(
    private val context: Context,
    private val item: GeneratedItem
) : () -> Unit {
    override fun invoke() = shareFile(context, File(item.path))
}

/** Compartilha (ou salva, pelo app escolhido) um arquivo do app. */
fun shareFile(context: Context, file: File) {
    try {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType(mimeOf(file)).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "Compartilhar arquivo"))
    } catch (_: Exception) {
        Toast.makeText(context, "Não consegui compartilhar o arquivo", Toast.LENGTH_SHORT).show()
    }
}

/** Abre um arquivo do app num app que o mostre. */
fun openFile(context: Context, file: File) {
    try {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeOf(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(view, "Abrir arquivo"))
    } catch (_: Exception) {
        Toast.makeText(context, "Não consegui abrir o arquivo", Toast.LENGTH_SHORT).show()
    }
}

/** Tipo MIME pela extensão do arquivo; sem tipo conhecido (código, por exemplo), texto simples. */
internal fun mimeOf(f: File): String = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase()) ?: "text/plain"
