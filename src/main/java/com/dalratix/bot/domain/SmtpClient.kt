package com.dalratix.bot.domain

import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Minimal Gmail SMTP client over TLS (smtp.gmail.com:465), the sending side of [ImapClient]:
 * AUTH LOGIN with the Gmail App Password, then one plain-text UTF-8 message.
 */
internal class SmtpClient(private val email: String, private val password: String) {

    fun send(to: String, subject: String, body: String, inReplyTo: String?, references: String?) {
        val socket: Socket = SSLSocketFactory.getDefault().createSocket("smtp.gmail.com", 465).also { it.soTimeout = 30_000 }
        socket.use {
            // As in ImapClient, the certificate must name smtp.gmail.com.
            (socket as SSLSocket).sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val writer = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
            fun reply(expected: Int): String {
                // Multi-line replies repeat the code with "-"; the last line has a space.
                var line: String
                do {
                    line = reader.readLine() ?: throw IllegalStateException("Conexão com o Gmail foi encerrada.")
                } while (line.length > 3 && line[3] == '-')
                if (!line.startsWith(expected.toString())) {
                    if (expected == 235) throw IllegalStateException("O Gmail recusou o login por SMTP. Confira o e-mail e a SENHA DE APP de 16 dígitos.")
                    throw IllegalStateException("O Gmail recusou o envio: $line")
                }
                return line
            }
            fun command(cmd: String, expected: Int): String {
                writer.write("$cmd\r\n"); writer.flush()
                return reply(expected)
            }
            fun b64(value: String) = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

            reply(220)
            command("EHLO dalratix.local", 250)
            command("AUTH LOGIN", 334)
            command(b64(email), 334)
            command(b64(password.replace(" ", "")), 235)
            command("MAIL FROM:<$email>", 250)
            command("RCPT TO:<$to>", 250)
            command("DATA", 354)
            val message = buildString {
                append("From: ").append(email).append("\r\n")
                append("To: ").append(to).append("\r\n")
                append("Subject: =?UTF-8?B?").append(b64(subject)).append("?=\r\n")
                if (!inReplyTo.isNullOrBlank()) append("In-Reply-To: ").append(inReplyTo).append("\r\n")
                val referenceLine = listOfNotNull(references?.takeIf { it.isNotBlank() }, inReplyTo?.takeIf { it.isNotBlank() }).joinToString(" ")
                if (referenceLine.isNotBlank()) append("References: ").append(referenceLine).append("\r\n")
                append("MIME-Version: 1.0\r\n")
                append("Content-Type: text/plain; charset=UTF-8\r\n")
                append("Content-Transfer-Encoding: base64\r\n\r\n")
                append(Base64.encodeToString(body.toByteArray(Charsets.UTF_8), Base64.DEFAULT).replace("\n", "\r\n"))
            }
            writer.write(message); writer.write("\r\n.\r\n"); writer.flush()
            reply(250)
            command("QUIT", 221)
        }
    }
}
