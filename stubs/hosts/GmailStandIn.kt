// Stands in for the Gmail REST API (gmail.googleapis.com/gmail/v1/users/me/...) that GmailRepository calls:
// profile, messages list (q, maxResults), messages/<id> (format full, metadata or minimal), messages/send and
// messages/<id>/modify. The mailbox is the test's [GmailStandIn.inbox]; sent mail lands in [GmailStandIn.sent].
// The bearer token must come from the Play services stand-in and carry the gmail.modify scope (401 / 403 else).
package com.dalratix.bot.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class GmailStandIn : StandIn("gmail.googleapis.com") {

    /** A message in the inbox; [html], when set, is sent as a text/html part beside [body]. */
    data class Mail(
        val from: String,
        val subject: String,
        val body: String,
        val date: Long = System.currentTimeMillis(),
        @Volatile var unread: Boolean = true,
        val to: String = "me@example.com",
        val html: String? = null,
        val id: String = "m${ids.incrementAndGet()}",
        val threadId: String = id,
        val messageId: String = "<$id@mail.example>",
        val references: String = "",
    )

    /** A message sent through messages/send: its decoded RFC 822 text. */
    data class Sent(val id: String, val threadId: String?, val raw: String) {
        val body: String get() = raw.substringAfter("\r\n\r\n")

        /** An unfolded header, with `=?UTF-8?B?…?=` words decoded. */
        fun header(name: String): String? {
            val line = raw.substringBefore("\r\n\r\n").replace(Regex("\r\n[ \t]+"), " ").split("\r\n")
                .firstOrNull { it.substringBefore(":").equals(name, ignoreCase = true) } ?: return null
            return line.substringAfter(":").trim().replace(Regex("=\\?UTF-8\\?B\\?([^?]*)\\?=", RegexOption.IGNORE_CASE)) {
                String(Base64.getDecoder().decode(it.groupValues[1]), Charsets.UTF_8)
            }
        }
    }

    @Volatile
    var emailAddress: String = "me@example.com"

    val inbox: MutableList<Mail> = CopyOnWriteArrayList()
    val sent: MutableList<Sent> = CopyOnWriteArrayList()

    override fun answer(request: Request): Reply {
        checkBearer(request, SCOPE)?.let { return it }
        val path = request.path.removePrefix("/gmail/v1/users/me/")
        val id = path.removePrefix("messages/").substringBefore("/")
        return when {
            request.method == "GET" && path == "profile" -> {
                val threads = inbox.map { it.threadId }.toSet().size
                Reply.json(obj("emailAddress" to emailAddress, "messagesTotal" to inbox.size, "threadsTotal" to threads, "historyId" to "1"))
            }
            request.method == "GET" && path == "messages" -> list(request)
            request.method == "POST" && path == "messages/send" -> send(request)
            else -> {
                val mail = inbox.firstOrNull { it.id == id } ?: return googleError(404, "Requested entity was not found.")
                when {
                    request.method == "GET" && path == "messages/$id" -> Reply.json(message(mail, request.query["format"] ?: "full"))
                    request.method == "POST" && path == "messages/$id/modify" -> modify(mail, request.json())
                    else -> googleError(404, "Not found: ${request.path}")
                }
            }
        }
    }

    override fun error(request: Request, status: Int, message: String): Reply = googleError(status, message)

    private fun list(request: Request): Reply {
        val query = request.query["q"].orEmpty()
        val found = inbox.filter { matches(it, query) }.sortedByDescending { it.date }
        // Unlike Gmail, this list never returns a nextPageToken and does not cap maxResults at
        // 500. Messages beyond the first maxResults (default 100) cannot be paged to.
        val shown = found.take(request.query["maxResults"]?.toInt() ?: 100)
        val json = obj("resultSizeEstimate" to found.size)
        if (shown.isNotEmpty()) json.put("messages", JSONArray(shown.map { obj("id" to it.id, "threadId" to it.threadId) }))
        return Reply.json(json)
    }

    /**
     * Gmail's search, the part that the app sends: is:unread / is:read, in:inbox (all mail here is in the inbox),
     * newer_than: / older_than: with d, h, m (months) or y, from:, to:, subject:, and other words or "quoted
     * phrases" that must appear in the sender, recipient, subject or body (case-insensitive).
     */
    private fun matches(mail: Mail, query: String): Boolean = Regex("\"[^\"]*\"|\\S+").findAll(query).map { it.value.trim('"') }.all { term ->
        val value = term.substringAfter(":")
        when (term.substringBefore(":", "").lowercase()) {
            "is" -> if (value == "unread") mail.unread else value == "read" && !mail.unread
            "in" -> value == "inbox" || value == "anywhere"
            "newer_than" -> age(value)?.let { mail.date > System.currentTimeMillis() - it } ?: false
            "older_than" -> age(value)?.let { mail.date <= System.currentTimeMillis() - it } ?: false
            "from" -> mail.from.contains(value, ignoreCase = true)
            "to" -> mail.to.contains(value, ignoreCase = true)
            "subject" -> mail.subject.contains(value, ignoreCase = true)
            else -> listOf(mail.from, mail.to, mail.subject, mail.body, mail.html.orEmpty()).any { it.contains(term, ignoreCase = true) }
        }
    }

    private fun age(value: String): Long? {
        val match = Regex("(\\d+)([dhmy])").matchEntire(value) ?: return null
        val hours = mapOf("h" to 1L, "d" to 24L, "m" to 24L * 30, "y" to 24L * 365).getValue(match.groupValues[2])
        return match.groupValues[1].toLong() * hours * 3_600_000
    }

    private fun message(mail: Mail, format: String): JSONObject {
        val labels = JSONArray().put("INBOX").apply { if (mail.unread) put("UNREAD") }
        val text = mail.body.ifBlank { mail.html.orEmpty().replace(Regex("<[^>]+>"), " ") }.replace(Regex("\\s+"), " ").trim()
        val snippet = text.take(200).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
        val json = obj("id" to mail.id, "threadId" to mail.threadId, "labelIds" to labels, "snippet" to snippet, "internalDate" to "${mail.date}")
        if (format == "minimal") return json
        require(format == "metadata" || format == "full") { "Invalid format: $format" }
        val date = DATE.format(Instant.ofEpochMilli(mail.date))
        // The metadataHeaders query parameter is ignored here, so metadata and full both get every
        // non-blank header. Gmail limits a metadata reply to the headers asked for.
        val headers = listOf(
            "From" to mail.from, "To" to mail.to, "Subject" to mail.subject, "Date" to date,
            "Message-ID" to mail.messageId, "References" to mail.references,
        ).filter { it.second.isNotBlank() }.map { obj("name" to it.first, "value" to it.second) }
        val plain = part("text/plain", mail.body)
        val payload = when {
            format == "metadata" -> obj("mimeType" to if (mail.html == null) "text/plain" else "multipart/alternative")
            mail.html == null -> plain
            else -> obj("mimeType" to "multipart/alternative", "body" to obj("size" to 0))
                .put("parts", JSONArray().apply { if (mail.body.isNotBlank()) put(plain); put(part("text/html", mail.html)) })
        }
        return json.put("payload", payload.put("headers", JSONArray(headers)))
    }

    private fun part(mimeType: String, text: String): JSONObject {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return obj("mimeType" to mimeType, "body" to obj("size" to bytes.size, "data" to Base64.getUrlEncoder().encodeToString(bytes)))
    }

    private fun send(request: Request): Reply {
        val body = request.json()
        val raw = String(Base64.getUrlDecoder().decode(body.getString("raw")), Charsets.UTF_8)
        val threadId = body.optString("threadId").ifBlank { null }
        val mail = Sent("s${ids.incrementAndGet()}", threadId, raw)
        if (mail.header("To").isNullOrBlank()) return googleError(400, "Invalid To header")
        sent += mail
        return Reply.json(obj("id" to mail.id, "threadId" to (threadId ?: mail.id), "labelIds" to JSONArray().put("SENT")))
    }

    private fun modify(mail: Mail, body: JSONObject): Reply {
        fun has(field: String): Boolean {
            val labels = body.optJSONArray(field) ?: return false
            return (0 until labels.length()).any { labels.optString(it) == "UNREAD" }
        }
        // Only the UNREAD label is acted on here; other label ids are ignored, unlike Gmail. When
        // UNREAD is both removed and added, the add wins.
        if (has("removeLabelIds")) mail.unread = false
        if (has("addLabelIds")) mail.unread = true
        return Reply.json(message(mail, "minimal"))
    }

    companion object {
        const val SCOPE = "https://www.googleapis.com/auth/gmail.modify"
        private val ids = AtomicInteger()
        private val DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC)
    }
}
