/*
 * Turns a raw message (headers, a blank line, then a body) into readable text. extractText splits
 * headers from body and reads them with parseHeaders, which decodes encoded-words through
 * decodeHeader. For multipart content it calls itself on each boundary-delimited part. For a
 * single part it undoes the transfer encoding, applies the declared charset, strips HTML and
 * tidies whitespace with clean. decodeQuotedPrintable and charsetOf serve both body and header
 * decoding.
 */
package com.dalratix.bot.domain

import android.util.Base64
import java.nio.charset.Charset

/**
 * Best-effort extraction of readable plain text from a raw message.
 * Handles base64 / quoted-printable, charsets, and multipart bodies
 * (preferring a non-blank text/plain part, otherwise the first non-blank
 * part, with HTML stripped to text).
 */
object MimeText {

    fun extractText(raw: String): String {
        // The first blank line ends the headers; CRLF is tried before LF, and the pair keeps the
        // separator's length so the body starts right after it. With no blank line the whole input
        // is treated as body.
        val headerSplit = raw.indexOf("\r\n\r\n").takeIf { it >= 0 }?.let { it to 4 }
            ?: raw.indexOf("\n\n").takeIf { it >= 0 }?.let { it to 2 }
            ?: return clean(raw)
        val (headerBlock, body) = raw.substring(0, headerSplit.first) to
            raw.substring(headerSplit.first + headerSplit.second)
        val headers = parseHeaders(headerBlock)
        val contentType = headers["content-type"].orEmpty().lowercase()

        if (contentType.startsWith("multipart/")) {
            // The boundary is read from the header in its original case, since the lowercased copy
            // could change the delimiter that the body must match.
            val boundary = Regex("""boundary="?([^";]+)"?""")
                .find(headers["content-type"].orEmpty())
                ?.groupValues?.getOrNull(1)
            if (!boundary.isNullOrBlank()) {
                val parts = body.split("--$boundary")
                var htmlFallback = ""
                for (part in parts) {
                    val trimmed = part.trimStart(*charArrayOf())
                    if (trimmed.isBlank()) continue
                    val text = extractText(trimmed)
                    // substringBefore returns the whole part when it has no blank line, so such a
                    // part is read entirely as headers.
                    val innerHeaders = parseHeaders(trimmed.substringBefore("\r\n\r\n").substringBefore("\n\n"))
                    val ct = innerHeaders["content-type"].orEmpty().lowercase()
                    // The first non-blank text/plain part wins at once; otherwise the first
                    // non-blank part of any type is returned, or an empty string if all parts were
                    // blank.
                    if (ct.startsWith("text/plain") && text.isNotBlank()) return text
                    if (text.isNotBlank() && htmlFallback.isBlank()) htmlFallback = text
                }
                return htmlFallback
            }
        }

        // The charset defaults to UTF-8 when the parameter is missing or charsetOf cannot resolve
        // its name.
        val charset = Regex("""charset="?([^";]+)"?""")
            .find(headers["content-type"].orEmpty())
            ?.groupValues?.getOrNull(1)?.let { charsetOf(it) }
            ?: Charsets.UTF_8
        val encoding = headers["content-transfer-encoding"].orEmpty().lowercase().trim()
        val decoded = when (encoding) {
            "base64" -> try {
                String(Base64.decode(body.replace("".toRegex(), ""), Base64.DEFAULT), charset)
            } catch (_: Exception) { body }
            "quoted-printable" -> String(decodeQuotedPrintable(body, false), charset)
            else -> try {
                // Take the raw transmitted bytes via ISO-8859-1 (which maps
                // each byte to exactly one character, losing nothing) and
                // re-read them as the declared charset.
                String(body.toByteArray(Charsets.ISO_8859_1), charset)
            } catch (_: Exception) { body }
        }
        return clean(if (contentType.startsWith("text/html")) stripHtml(decoded) else decoded)
    }

    fun parseHeaders(block: String): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        var currentName: String? = null
        val currentValue = StringBuilder()
        fun flush() {
            val name = currentName ?: return
            headers[name] = decodeHeader(currentValue.toString())
            currentValue.setLength(0)
        }
        for (rawLine in block.replace("\r\n", "\n").split("\n")) {
            if (rawLine.isEmpty()) continue
            // A line starting with space or tab continues the previous header and is joined with
            // one space. After a line with no name before a colon, continuations are dropped until
            // the next header.
            if ((rawLine.startsWith(" ") || rawLine.startsWith("\t")) && currentName != null) {
                currentValue.append(' ').append(rawLine.trim())
            } else {
                flush()
                val idx = rawLine.indexOf(':')
                if (idx > 0) {
                    // Names are lowercased, so lookups use lowercase keys; a repeated header keeps
                    // only its last value.
                    currentName = rawLine.substring(0, idx).trim().lowercase()
                    currentValue.append(rawLine.substring(idx + 1).trim())
                } else {
                    currentName = null
                }
            }
        }
        flush()
        return headers
    }

    /** Decodes RFC 2047 encoded-words in a header value. */
    fun decodeHeader(value: String): String {
        val ew = Regex("""=\?([^?]+)\?([BbQq])\?([^?]*)\?=""")
        return ew.replace(value) { m ->
            val charset = m.groupValues[1]
            val encoding = m.groupValues[2].uppercase()
            val data = m.groupValues[3]
            // If decoding fails, only the encoded text of that word replaces it. Example:
            // "=?UTF-8?Q?caf=C3=A9?=" yields the bytes 63 61 66 C3 A9, read as UTF-8 to "café".
            try {
                val bytes = when (encoding) {
                    "B" -> Base64.decode(data, Base64.DEFAULT)
                    else -> decodeQuotedPrintable(data.replace('_', ' '), headerMode = true)
                }
                String(bytes, charsetOf(charset))
            } catch (_: Exception) { data }
        }.replace(Regex("\\s+"), " ").trim()
    }

    fun decodeQuotedPrintable(text: String, headerMode: Boolean = false): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // "=" followed by two hex digits becomes that byte, so "=3D" writes 0x3D.
                c == '=' && i + 2 < text.length &&
                    text.substring(i + 1, i + 3).all { it.isDigit() || it in 'A'..'F' || it in 'a'..'f' } -> {
                    out.write(text.substring(i + 1, i + 3).toInt(16)); i += 3
                }
                // A soft line break ("=" then LF or CRLF) is dropped entirely, joining the two
                // lines.
                c == '=' && i + 1 < text.length && (text[i + 1] == '\n' || text[i + 1] == '\r') -> {
                    i += 2
                    if (i < text.length && text[i - 1] == '\r' && text[i] == '\n') i++
                }
                headerMode && c == '_' -> { out.write(' '.code); i++ }
                else -> { out.write(c.code and 0xFF); i++ }
            }
        }
        return out.toByteArray()
    }

    fun charsetOf(name: String): Charset = try {
        Charset.forName(name.trim())
    } catch (_: Exception) { Charsets.UTF_8 }

    fun stripHtml(html: String): String = html
        .replace(Regex("(?is)<(script|style).*?</\\1>"), " ")
        .replace(Regex("(?i)<br\\s*/?>"), "\n")
        .replace(Regex("(?i)</p>"), "\n\n")
        .replace(Regex("<[^>]+>"), " ")
        .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
        .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")

    /**
     * Example: "a  \r\n\n\n\nb" becomes "a\n\nb": trailing spaces go, and three or more newlines
     * shrink to one blank line.
     */
    fun clean(text: String): String {
        val lines = text.replace("\r\n", "\n").lines()
            .map { it.trimEnd() }
            .joinToString("\n")
        return lines.replace(Regex("\n{3,}"), "\n\n").trim()
    }
}
