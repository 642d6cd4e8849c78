package com.dalratix.bot.domain

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Closeable
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Minimal Gmail IMAP client over TLS (javax.net.ssl). Authenticates with the user's
 * Gmail App Password. Supports SELECT INBOX, UID SEARCH, UID FETCH (summary or full message)
 * and marking messages as seen.
 */
internal class ImapClient(email: String, password: String) : Closeable {
    private val socket: Socket = SSLSocketFactory.getDefault()
        .createSocket("imap.gmail.com", 993)
        .also { it.soTimeout = 30_000 }
        // The handshake checks that the certificate names imap.gmail.com, not only that it is valid.
        .also { (it as SSLSocket).sslParameters = it.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" } }
    /**
     * ISO-8859-1 maps each byte to exactly one char, so the `{n}` byte counts of IMAP literals
     * equal the number of chars to read.
     */
    private val reader: BufferedReader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1))
    private val writer: BufferedWriter = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
    private var tagCounter = 0

    init {
        readLineOrThrow() // server greeting
        // App Passwords are often displayed in space-separated groups, so spaces are stripped
        // before sending.
        val resp = command("LOGIN ${quote(email)} ${quote(password.replace(" ", ""))}")
        if (!resp.ok) {
            // The socket is released before throwing, since the caller never receives this
            // instance.
            close()
            throw IllegalStateException("O Gmail recusou o login por IMAP. Confira o e-mail e use uma SENHA DE APP de 16 dígitos (não a senha normal da conta), com a verificação em 2 etapas ativada e o IMAP ativado no Gmail.")
        }
    }

    /**
     * Produces an IMAP quoted string: backslash is escaped first, so the backslashes added for
     * quotes are not doubled.
     */
    private fun quote(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun readLineOrThrow(): String = reader.readLine()
        ?: throw IllegalStateException("Conexão com o Gmail foi encerrada.")

    private data class ImapResult(val ok: Boolean, val lines: List<String>, val literals: List<String>)

    /** Sends a tagged command, returning untagged lines and any `{n}` literal payloads. */
    private fun command(cmd: String): ImapResult {
        // Tags run K1, K2, …; only the line starting with the current tag ends the response.
        tagCounter++
        val tag = "K$tagCounter"
        writer.write("$tag $cmd\r\n")
        writer.flush()
        val lines = mutableListOf<String>()
        val literals = mutableListOf<String>()
        while (true) {
            var line = readLineOrThrow()
            // A line may announce several literals in turn; keep consuming until none is left.
            while (true) {
                // The optional `+` also accepts the non-synchronizing literal form `{n+}`.
                val match = Regex("""\{(\d+)\+?\}\s*$""").find(line)
                if (match == null) {
                    // The tag is only checked on a line with no pending literal, so literal
                    // content is never mistaken for the final status.
                    if (line.startsWith("$tag ")) {
                        val status = line.substring(tag.length + 1).trim()
                        return ImapResult(status.startsWith("OK", ignoreCase = true), lines, literals)
                    }
                    lines += line
                    break
                }
                val n = match.groupValues[1].toInt()
                val buf = CharArray(n)
                var read = 0
                while (read < n) {
                    val r = reader.read(buf, read, n - read)
                    // On end of stream the partial literal is kept rather than failing.
                    if (r < 0) break
                    read += r
                }
                literals += String(buf, 0, read)
                val rest = reader.readLine() ?: ""
                // The `{n}` marker is replaced by the text following the literal, and that joined
                // line is re-checked for another literal.
                line = line.substring(0, match.range.first) + rest
            }
        }
    }

    fun selectInbox() {
        val r = command("SELECT INBOX")
        if (!r.ok) throw IllegalStateException("Não consegui abrir a caixa de entrada do Gmail por IMAP. Ative o IMAP nas configurações do Gmail.")
    }

    /** @param criteria an IMAP search criteria string such as `ALL` or `UNSEEN`. */
    fun searchUids(criteria: String): List<Long> {
        val r = command("UID SEARCH $criteria")
        if (!r.ok) throw IllegalStateException("Busca no Gmail falhou.")
        // A reply such as `* SEARCH 4 9 12` yields [4, 9, 12]; no SEARCH line yields an empty
        // list.
        val line = r.lines.firstOrNull { it.contains("SEARCH", ignoreCase = true) } ?: return emptyList()
        return Regex("""\d+""").findAll(line.substringAfter("SEARCH", "")).map { it.value.toLong() }.toList()
    }

    /** Fetches subject/from/to/date, the snippet-sized body prefix, the seen flag and reply-thread ids. */
    fun fetchSummary(uid: Long): GmailMessageSummary {
        // BODY.PEEK leaves the \Seen flag unchanged, so reading a summary never marks the mail as
        // read.
        val r = command("UID FETCH $uid (UID FLAGS BODY.PEEK[HEADER.FIELDS (FROM TO SUBJECT DATE MESSAGE-ID REFERENCES CONTENT-TYPE CONTENT-TRANSFER-ENCODING)])")
        // The first 3000 body bytes come in a FETCH of their own: a server may answer the items
        // of one FETCH in any order.
        val t = command("UID FETCH $uid (BODY.PEEK[TEXT]<0.3000>)")
        if (!r.ok || !t.ok) throw IllegalStateException("Não consegui ler um e-mail do Gmail.")
        val headerBlock = r.literals.getOrNull(0).orEmpty()
        val bodyText = t.literals.getOrNull(0).orEmpty()
        val headers = MimeText.parseHeaders(headerBlock)
        val flags = r.lines.joinToString(" ")
        // The body prefix goes under the message's own Content-Type and transfer encoding, so
        // extractText picks the text part and decodes it.
        val text = MimeText.extractText(headerBlock.trimEnd() + "\r\n\r\n" + bodyText)
        val snippet = text.replace(Regex("\\s+"), " ").take(280)
        return GmailMessageSummary(
            id = uid.toString(),
            threadId = "",
            from = headers["from"].orEmpty(),
            to = headers["to"].orEmpty(),
            subject = headers["subject"]?.ifBlank { "(sem assunto)" } ?: "(sem assunto)",
            date = headers["date"].orEmpty(),
            snippet = snippet,
            body = "",
            unread = !flags.contains("\\Seen"),
            messageIdHeader = headers["message-id"].orEmpty(),
            references = headers["references"].orEmpty(),
        )
    }

    /** Fetches the full message: headers plus the decoded text body, and its read/unread flag. */
    fun fetchFull(uid: Long): GmailMessageSummary {
        // The download is capped at 131072 bytes (128 KiB); longer messages are truncated.
        val r = command("UID FETCH $uid (UID FLAGS BODY.PEEK[]<0.131072>)")
        if (!r.ok) throw IllegalStateException("Não consegui ler o e-mail completo do Gmail.")
        val raw = r.literals.firstOrNull().orEmpty()
        // The CRLF separator is tried first, with a bare-LF blank line as fallback.
        val headerBlock = raw.substringBefore("\r\n\r\n").substringBefore("\n\n")
        val headers = MimeText.parseHeaders(headerBlock)
        val body = MimeText.extractText(raw)
        val flags = r.lines.joinToString(" ")
        return GmailMessageSummary(
            id = uid.toString(),
            threadId = "",
            from = headers["from"].orEmpty(),
            to = headers["to"].orEmpty(),
            subject = headers["subject"]?.ifBlank { "(sem assunto)" } ?: "(sem assunto)",
            date = headers["date"].orEmpty(),
            snippet = body.replace(Regex("\\s+"), " ").take(280),
            body = body,
            unread = !flags.contains("\\Seen"),
            messageIdHeader = headers["message-id"].orEmpty(),
            references = headers["references"].orEmpty(),
        )
    }

    fun markSeen(uid: Long) {
        command("UID STORE $uid +FLAGS (\\Seen)")
    }

    override fun close() {
        try {
            // Failures are ignored so the socket is still closed when LOGOUT cannot be sent.
            command("LOGOUT")
        } catch (e: Exception) {
        }
        try {
            socket.close()
        } catch (e: Exception) {
        }
    }
}
