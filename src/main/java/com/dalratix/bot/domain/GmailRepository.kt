/*
 * Gives the bot read, send, reply and mark-read access to one Gmail mailbox through two back ends
 * chosen on each call. When an IMAP address and app password are stored, most operations open a
 * fresh ImapClient or SmtpClient. Otherwise they call the Gmail REST API with the stored OAuth
 * bearer token through request. Both paths return GmailMessageSummary values, so listMessages can
 * build results by calling getMessage per id, and replyTo can reuse sendMessage with the threading
 * headers a summary carries. Credentials and token expiry are read from AppStore on every call, so
 * nothing is cached between calls.
 */
package com.dalratix.bot.domain

import android.util.Base64
import com.dalratix.bot.data.AppStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state besides the store, so every decision below reflects whatever the store contains
 * at call time.
 */
class GmailRepository(private val store: AppStore) {

    /** True when connected through an app password (IMAP/SMTP) instead of Google OAuth. */
    fun hasImap(): Boolean = store.gmailImapEmail.isNotBlank() && store.gmailAppPassword.isNotBlank()

    /**
     * IMAP mode counts as connected whatever the OAuth fields hold. OAuth mode needs both a token
     * and an email but does not check expiry, unlike tokenValid, so a connected account can still
     * be rejected in request.
     */
    fun isConnected(): Boolean =
        hasImap() || (store.gmailAccessToken.isNotBlank() && store.gmailConnectedEmail.isNotBlank())

    /** Whether the OAuth access token is present and not yet expired. */
    fun tokenValid(): Boolean =
        store.gmailAccessToken.isNotBlank() && System.currentTimeMillis() < store.gmailTokenExpiresAt

    /**
     * In IMAP mode the profile is built locally with only emailAddress and no network call.
     * Otherwise it is the REST profile object, and request throws if the token has expired.
     */
    fun profile(): JSONObject =
        if (hasImap()) JSONObject().put("emailAddress", store.gmailImapEmail)
        else JSONObject(request("GET", "https://gmail.googleapis.com/gmail/v1/users/me/profile"))

    /** Verifies the stored app password can log into Gmail IMAP. */
    fun testImapConnection() {
        // Success means selecting the inbox without an exception; use closes the client even when
        // selection throws.
        ImapClient(store.gmailImapEmail, store.gmailAppPassword).use { it.selectInbox() }
    }

    /**
     * Returns recent inbox messages matching [query].
     * OAuth accounts use Gmail's own query syntax; IMAP accounts apply a simpler
     * subset (`is:unread`, `in:inbox`, or a full-text search).
     */
    fun listMessages(query: String, maxResults: Int = 8): List<GmailMessageSummary> {
        if (hasImap()) {
            ImapClient(store.gmailImapEmail, store.gmailAppPassword).use { imap ->
                imap.selectInbox()
                // Checked in order: any query containing is:unread becomes UNSEEN, then one
                // starting with in:inbox becomes ALL, so "in:inbox is:unread" yields UNSEEN.
                // Everything else becomes a full-text search, with double quotes removed so they
                // cannot end the quoted criterion early.
                val criteria = when {
                    query.contains("is:unread") -> "UNSEEN"
                    query.startsWith("in:inbox") -> "ALL"
                    else -> "TEXT \"${query.replace("\"", "")}\""
                }
                // takeLast keeps the last maxResults UIDs of the search result, and reversed lists
                // them from last to first. For UIDs 3, 7, 9, 12 and maxResults 2, this fetches 12
                // and then 9.
                return imap.searchUids(criteria).takeLast(maxResults).reversed()
                    .map { uid -> imap.fetchSummary(uid) }
            }
        }
        // Form-encoding keeps Gmail operators with spaces or colons intact inside the q parameter.
        val encoded = URLEncoder.encode(query, "UTF-8")
        val list = JSONObject(request("GET", "https://gmail.googleapis.com/gmail/v1/users/me/messages?maxResults=$maxResults&q=$encoded"))
        // The REST list returns only ids; a missing messages array means no match, not an error.
        val ids = list.optJSONArray("messages") ?: return emptyList()
        return (0 until ids.length()).mapNotNull { index ->
            val id = ids.getJSONObject(index).optString("id")
            // Each id costs one more metadata request, so a list of 8 makes 9 HTTP calls in total.
            // Entries without an id are skipped.
            if (id.isBlank()) null else getMessage(id, full = false)
        }
    }

    fun getMessage(id: String, full: Boolean = true): GmailMessageSummary {
        // IMAP ids are numeric UIDs. A non-numeric id takes the REST branch even when an app
        // password is stored, so that branch needs a valid OAuth token.
        if (hasImap() && id.all { it.isDigit() }) {
            ImapClient(store.gmailImapEmail, store.gmailAppPassword).use { imap ->
                imap.selectInbox()
                return if (full) imap.fetchFull(id.toLong()) else imap.fetchSummary(id.toLong())
            }
        }
        // The metadata format returns headers and snippet but no body parts, which is why body
        // stays empty when full is false.
        val format = if (full) "full" else "metadata"
        val json = JSONObject(request("GET", "https://gmail.googleapis.com/gmail/v1/users/me/messages/$id?format=$format"))
        val payload = json.optJSONObject("payload") ?: JSONObject()
        val headers = mutableMapOf<String, String>()
        payload.optJSONArray("headers")?.let { arr ->
            for (i in 0 until arr.length()) {
                val h = arr.getJSONObject(i)
                // Names are lowercased so the lookups below match however the sender capitalized
                // them; a repeated header keeps its last value.
                headers[h.optString("name").lowercase()] = h.optString("value")
            }
        }
        val labels = json.optJSONArray("labelIds")
        // Unread state comes from the UNREAD label, not from any header.
        val unread = (0 until (labels?.length() ?: 0)).any { labels?.optString(it) == "UNREAD" }
        return GmailMessageSummary(
            id = json.optString("id", id),
            threadId = json.optString("threadId"),
            from = headers["from"] ?: "",
            to = headers["to"] ?: "",
            subject = headers["subject"].orEmpty().ifBlank { "(sem assunto)" },
            date = headers["date"] ?: "",
            snippet = json.optString("snippet").decodeHtmlEntities(),
            body = if (full) extractBody(payload).trim() else "",
            unread = unread,
            messageIdHeader = headers["message-id"] ?: "",
            references = headers["references"] ?: ""
        )
    }

    /** Sends a plain-text email. Pass threading headers to reply within an existing conversation. */
    fun sendMessage(
        to: String,
        subject: String,
        body: String,
        threadId: String? = null,
        inReplyTo: String? = null,
        references: String? = null
    ): String {
        // The SMTP path returns the fixed marker "smtp" instead of a message id, and it ignores
        // threadId.
        if (hasImap()) {
            SmtpClient(store.gmailImapEmail, store.gmailAppPassword)
                .send(to, subject, body, inReplyTo, references)
            return "smtp"
        }
        // Builds the message by hand with CRLF line endings and a blank line before the body. Only
        // the subject is encoded; To is written exactly as given.
        val mime = buildString {
            append("To: ").append(to).append("\r\n")
            append("Subject: ").append(encodeHeader(subject)).append("\r\n")
            if (!inReplyTo.isNullOrBlank()) append("In-Reply-To: ").append(inReplyTo).append("\r\n")
            // Blank values are dropped, and the replied message's id is appended after the
            // existing chain. For example, references "<a> <b>" with inReplyTo "<c>" gives "<a>
            // <b> <c>".
            val referenceLine = listOfNotNull(references?.takeIf { it.isNotBlank() }, inReplyTo?.takeIf { it.isNotBlank() })
                .joinToString(" ")
            if (referenceLine.isNotBlank()) append("References: ").append(referenceLine).append("\r\n")
            append("Content-Type: text/plain; charset=UTF-8\r\n")
            append("Content-Transfer-Encoding: 8bit\r\n\r\n")
            append(body)
        }
        // The API expects the raw message as URL-safe base64, and NO_WRAP keeps it as one line
        // inside the JSON string.
        val raw = Base64.encodeToString(mime.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
        val payload = JSONObject().put("raw", raw)
        // threadId asks Gmail to file the sent message in that conversation.
        if (!threadId.isNullOrBlank()) payload.put("threadId", threadId)
        val response = JSONObject(request("POST", "https://gmail.googleapis.com/gmail/v1/users/me/messages/send", payload.toString()))
        return response.optString("id")
    }

    /** Replies to [message], threading the reply under the original. */
    fun replyTo(message: GmailMessageSummary, body: String): String {
        // The prefix check ignores case, so replying to "RE: x" keeps the subject unchanged
        // instead of producing "Re: RE: x".
        val subject = if (message.subject.startsWith("Re:", ignoreCase = true)) message.subject else "Re: ${message.subject}"
        // A From header with a display name is reduced to the bare address; if no address pattern
        // matches, the whole header is used.
        val to = extractEmail(message.from).ifBlank { message.from }
        return sendMessage(
            to = to,
            subject = subject,
            body = body,
            threadId = message.threadId,
            inReplyTo = message.messageIdHeader,
            references = message.references
        )
    }

    fun markRead(messageId: String) {
        // The same numeric-UID rule as getMessage decides between setting the IMAP seen flag and
        // the REST call.
        if (hasImap() && messageId.all { it.isDigit() }) {
            ImapClient(store.gmailImapEmail, store.gmailAppPassword).use { imap ->
                imap.selectInbox()
                imap.markSeen(messageId.toLong())
            }
            return
        }
        // The REST API marks a message read by removing its UNREAD label.
        val payload = JSONObject().put("removeLabelIds", JSONArray().put("UNREAD"))
        request("POST", "https://gmail.googleapis.com/gmail/v1/users/me/messages/$messageId/modify", payload.toString())
    }

    /**
     * Every REST call goes through here. The expiry check comes first, so an expired token fails
     * with a setup message before any connection is opened.
     */
    private fun request(method: String, url: String, body: String? = null): String {
        if (!tokenValid()) throw IllegalStateException("O Gmail não está conectado ou a autorização expirou. Abra Configurações > Gmail, Calendário, Horário e Clima e conecte com senha de app (sem Google Cloud) ou toque em Conectar Gmail.")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Authorization", "Bearer ${store.gmailAccessToken}")
        connection.setRequestProperty("Accept", "application/json")
        // doOutput must be set before the output stream is requested.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val responseCode = connection.responseCode
            // Error responses are read from errorStream, which can be null; in that case text is
            // empty.
            val text = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // Authorization failures get their own reconnect message before the generic error
            // branch.
            if (responseCode == 401 || responseCode == 403) throw IllegalStateException("O Gmail recusou o acesso (HTTP $responseCode). Reconecte o Gmail nas Configurações e confira se a Gmail API está ativada no seu projeto do Google Cloud.")
            if (responseCode !in 200..299) {
                // runCatching keeps a non-JSON error body from replacing the HTTP error with a
                // parse error; the message text is appended only when present.
                val googleError = runCatching { JSONObject(text).optJSONObject("error")?.optString("message") }.getOrNull()
                throw IllegalStateException(buildString { append("Gmail respondeu HTTP $responseCode"); if (!googleError.isNullOrBlank()) append(": ").append(googleError); append('.') })
            }
            return text
        } finally {
            // In the finally block, disconnect runs after success and after every throw.
            connection.disconnect()
        }
    }

    /**
     * Recurses depth-first through the MIME tree. A leaf text/plain part returns directly;
     * otherwise the first plain-text descendant wins.
     */
    private fun extractBody(payload: JSONObject): String {
        val mime = payload.optString("mimeType")
        val dataValue = payload.optJSONObject("body")?.optString("data").orEmpty()
        if (mime == "text/plain" && dataValue.isNotBlank()) return decodeBase64Url(dataValue)
        val parts = payload.optJSONArray("parts")
        if (parts != null) {
            // The first non-blank result of any type is kept as a fallback, so [text/html,
            // text/plain] still returns the plain part, while a lone HTML part returns its
            // stripped text.
            var htmlFallback = ""
            for (i in 0 until parts.length()) {
                val part = parts.getJSONObject(i)
                val text = extractBody(part)
                if (part.optString("mimeType") == "text/plain" && text.isNotBlank()) return text
                if (text.isNotBlank() && htmlFallback.isBlank()) htmlFallback = text
            }
            return htmlFallback
        }
        // Tags are stripped before entities are decoded, so an escaped "&lt;b&gt;" survives as
        // literal text.
        if (mime == "text/html" && dataValue.isNotBlank()) {
            return decodeBase64Url(dataValue)
                .replace(Regex("<[^>]+>"), " ")
                .decodeHtmlEntities()
                .replace(Regex("\\s+"), " ")
        }
        // Leaf parts of other types return their decoded data as it is, and parts without inline
        // data return an empty string.
        return if (dataValue.isNotBlank()) decodeBase64Url(dataValue) else ""
    }

    /**
     * Malformed base64 yields an empty string instead of failing the whole message.
     */
    private fun decodeBase64Url(data: String): String = runCatching {
        String(Base64.decode(data, Base64.URL_SAFE), Charsets.UTF_8)
    }.getOrDefault("")

    private fun encodeHeader(value: String): String {
        // Printable ASCII is sent unchanged; any other character makes the whole subject an RFC
        // 2047 base64 encoded word.
        if (value.all { it.code in 32..126 }) return value
        val encoded = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return "=?UTF-8?B?$encoded?="
    }

    /**
     * Returns the first address-shaped match, or an empty string.
     */
    private fun extractEmail(value: String): String =
        Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}").find(value)?.value.orEmpty()

    /**
     * Only these six entities are decoded; other named or numeric entities stay as written.
     */
    private fun String.decodeHtmlEntities(): String = this
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
}
