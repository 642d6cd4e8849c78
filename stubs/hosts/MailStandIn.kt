// Stands in for Gmail's IMAP (imap.gmail.com:993) and SMTP (smtp.gmail.com:465) servers with GreenMail, a real
// mail server: IMAP and SMTP on free ports of 127.0.0.1, without TLS, reached through Routing's socket factory
// (see Routing.kt). One account, logging in with its e-mail and app password (spaces dropped, as the app drops
// them). GreenMail checks the password on LOGIN and SMTP AUTH, but unlike Gmail it also takes mail from a client
// that skips AUTH.
package com.dalratix.bot.stubs

import com.icegreen.greenmail.store.MailFolder
import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import jakarta.mail.Flags
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.io.Closeable
import java.util.Date
import java.util.Properties

class MailStandIn(val email: String, appPassword: String) : Closeable {
    val greenMail = GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP))
    private val user: GreenMailUser

    init {
        Routing.install()
        greenMail.start()
        user = greenMail.setUser(email, email, appPassword.replace(" ", ""))
        Routing.route(IMAP, greenMail.imap.port)
        Routing.route(SMTP, greenMail.smtp.port)
    }

    /** Puts a message in the account's inbox and returns its IMAP UID. */
    fun deliver(
        from: String,
        subject: String,
        body: String,
        seen: Boolean = false,
        date: Date = Date(),
        headers: Map<String, String> = emptyMap(),
    ): Long {
        val message = MimeMessage(Session.getInstance(Properties())).apply {
            // As a mail server delivers it: a display name outside ASCII as an RFC 2047 encoded word.
            setFrom(InternetAddress(from).let { InternetAddress(it.address, it.personal, "UTF-8") })
            setRecipients(Message.RecipientType.TO, email)
            setSubject(subject, "UTF-8")
            setText(body, "UTF-8")
            sentDate = date
            saveChanges()
            headers.forEach { (name, value) -> setHeader(name, value) }
        }
        return inbox().appendMessage(message, if (seen) Flags(Flags.Flag.SEEN) else Flags(), date)
    }

    fun isSeen(uid: Long): Boolean = inbox().getMessage(uid).isSet(Flags.Flag.SEEN)

    /** Messages that reached the server by SMTP for anyone but the account itself, oldest first. */
    fun sent(): List<MimeMessage> = greenMail.findReceivedMessages({ it.email != email }, { true }).toList()

    private fun inbox(): MailFolder = greenMail.managers.imapHostManager.getInbox(user)

    override fun close() {
        listOf(IMAP, SMTP).forEach(Routing::unroute)
        greenMail.stop()
    }

    companion object {
        const val IMAP = "imap.gmail.com"
        const val SMTP = "smtp.gmail.com"
    }
}
