package com.dalratix.bot.domain

import android.content.Context
import com.dalratix.bot.data.newId
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fila local de feedback / melhorias, guardada offline (SharedPreferences JSON, chave `queue_v1`)
 * e reenviada como POST de formulário (`trySendAll`): 2xx remove o item da fila,
 * falha mantém para retentar.
 * Payload `{id,type,category,text,contact,appVersion,appVersionCode,platform,createdAt}`.
 */
object FeedbackQueue {

    private const val PREFS = "dalratix_feedback"
    private const val KEY_QUEUE = "queue_v1"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun pending(context: Context): List<JSONObject> {
        val raw = prefs(context).getString(KEY_QUEUE, "[]") ?: "[]"
        val out = ArrayList<JSONObject>()
        // On a malformed entry, keep the items read so far.
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) out.add(arr.getJSONObject(i))
        } catch (_: Exception) {
        }
        return out
    }

    fun pendingCount(context: Context): Int = pending(context).size

    private fun save(context: Context, items: List<JSONObject>) {
        val arr = JSONArray()
        items.forEach { arr.put(it) }
        // commit() writes synchronously, so the queue is stored before enqueue or trySendAll
        // continue.
        prefs(context).edit().putString(KEY_QUEUE, arr.toString()).commit()
    }

    /** Enfileira um item novo e devolve o payload criado. */
    @Synchronized
    fun enqueue(context: Context, type: String, category: String, text: String, contact: String): JSONObject {
        // The US locale keeps ASCII digits on any device, and the literal Z is correct only
        // because the zone is forced to UTC.
        val createdAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        val payload = JSONObject().apply {
            put("id", newId())
            put("type", type)
            put("category", category)
            put("text", text.trim())
            put("contact", contact.trim())
            put("appVersion", appVersionName(context))
            put("appVersionCode", appVersionCode(context))
            put("platform", "android")
            put("createdAt", createdAt)
        }
        // New items go last, so the oldest is posted first.
        save(context, pending(context) + payload)
        return payload
    }

    /**
     * Tenta enviar toda a fila. Devolve quantos itens foram aceitos (2xx).
     * Erros de rede ou respostas fora de 2xx apenas mantêm o item na fila.
     */
    fun trySendAll(context: Context): Int {
        // Nothing is posted while the site is a placeholder: the queue is kept and 0 is returned.
        if (DalratixSite.isPlaceholder()) return 0
        val items = pending(context)
        if (items.isEmpty()) return 0
        val sentIds = HashSet<String>()
        for (item in items) {
            if (post(item)) sentIds += item.optString("id")
        }
        // When nothing was accepted, the stored queue is left untouched. Otherwise it is read again
        // and rewritten without the accepted items, so items enqueued during the send stay.
        if (sentIds.isNotEmpty()) synchronized(this) { save(context, pending(context).filter { it.optString("id") !in sentIds }) }
        return sentIds.size
    }

    private fun post(payload: JSONObject): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            val fields = listOf(
                "form-name" to "korwebot-feedback",
                "type" to payload.optString("type"),
                "category" to payload.optString("category"),
                "text" to payload.optString("text"),
                "contact" to payload.optString("contact"),
                "source" to "android",
                "createdAt" to payload.optString("createdAt"),
                "app" to "DalratixBot",
                "appVersion" to payload.optString("appVersion"),
                "platform" to "android",
                "userAgent" to "DalratixBot Android ${payload.optString("appVersion")}",
                "bot-field" to "",
            )
            // URLEncoder turns spaces into '+', so a text of "a b" is sent as text=a+b.
            val body = fields.joinToString("&") { (k, v) -> "${k.enc()}=${v.enc()}" }
            conn = (URL("https://feedback.example/").openConnection() as HttpURLConnection).apply {
                // With 8 s to connect and 8 s to read, one unreachable item can stall about 16 s,
                // and items are posted one after another.
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the request. Only 2xx counts as delivered, so
            // redirects and errors keep the item queued.
            conn.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")

    fun clearAll(context: Context) {
        prefs(context).edit().remove(KEY_QUEUE).commit()
    }

    /** Texto compartilhável de um item da fila. */
    fun shareText(payload: JSONObject): String {
        // Empty or unknown types fall back to the generic feedback label.
        val typeLabel = when (payload.optString("type")) {
            "bug" -> "Relato de bug"
            "dificuldade" -> "Pedido de ajuda (dificuldade)"
            "denuncia" -> "Denúncia"
            else -> "Feedback / sugestão"
        }
        return buildString {
            append("DalratixBot — ").append(typeLabel).append("\n")
            val category = payload.optString("category")
            if (category.isNotBlank()) append("Categoria: ").append(category).append("\n")
            append("\n").append(payload.optString("text")).append("\n")
            val contact = payload.optString("contact")
            if (contact.isNotBlank()) append("\nContato para resposta: ").append(contact).append("\n")
            append("\nVersão do app: ").append(payload.optString("appVersion"))
                .append(" (Android) • ").append(payload.optString("createdAt"))
        }
    }
}
