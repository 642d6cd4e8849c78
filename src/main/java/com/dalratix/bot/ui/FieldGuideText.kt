package com.dalratix.bot.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalratix.bot.domain.DalratixSite

/** Card do guia de um campo: o texto e, quando há url, o botão urlLabel que abre o endereço. */
@Composable
fun FieldGuideText(guide: FieldGuide) {
    val context = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(guide.text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            guide.url?.let { url -> TextButton(onClick = { openUrl(context, url) }) { Text(guide.urlLabel) } }
        }
    }
}

/** Abre o endereço no navegador; sem app para abrir, avisa com um toast. */
fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Toast.makeText(context, "Não consegui abrir o link", Toast.LENGTH_SHORT).show()
    }
}

/** Endereços do site oficial usados pela interface. */
object DalratixWebUI {
    const val DOWNLOAD_URL = DalratixSite.DOWNLOADS_URL
}
