package com.dalratix.bot.domain

import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.stubs.GmailStandIn
import com.dalratix.bot.stubs.MailStandIn
import com.google.android.gms.auth.api.identity.AuthorizationClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GmailRepositoryTest {
    private val store = AppStore(ApplicationProvider.getApplicationContext())

    @Test
    fun readsAndRepliesOverRest() = GmailStandIn().use { gmail ->
        gmail.inbox += GmailStandIn.Mail("Ana <ana@example.com>", "Reunião", "Podemos às 15h?")
        gmail.inbox += GmailStandIn.Mail("bob@example.com", "Lido", "ok", unread = false)
        store.gmailAccessToken = AuthorizationClient.tokenFor(listOf("https://www.googleapis.com/auth/gmail.modify"))
        store.gmailConnectedEmail = "me@example.com"
        store.gmailTokenExpiresAt = System.currentTimeMillis() + 60_000
        val repo = GmailRepository(store)
        val unread = repo.listMessages("in:inbox is:unread")
        assertEquals(listOf("Reunião"), unread.map { it.subject })
        val full = repo.getMessage(unread[0].id, true)
        assertEquals("Podemos às 15h?", full.body)
        repo.replyTo(full, "Confirmo.")
        repo.markRead(full.id)
        val sent = gmail.sent.single()
        assertEquals("ana@example.com", sent.header("To"))
        assertEquals("Re: Reunião", sent.header("Subject"))
        assertFalse(gmail.inbox[0].unread)
    }

    @Test
    fun readsOverImapAndSendsOverSmtp() = MailStandIn("eu@gmail.com", "abcd efgh ijkl mnop").use { mail ->
        val uid = mail.deliver("Ana <ana@example.com>", "=?UTF-8?B?UmV1bmnDo28=?=", "Olá, tudo certo?")
        mail.deliver("bob@example.com", "Antigo", "visto", seen = true)
        store.gmailImapEmail = "eu@gmail.com"
        store.gmailAppPassword = "abcd efgh ijkl mnop"
        val repo = GmailRepository(store)
        val unread = repo.listMessages("in:inbox is:unread")
        assertEquals(listOf("Reunião"), unread.map { it.subject })
        repo.markRead(uid.toString())
        assertTrue(mail.isSeen(uid))
        repo.sendMessage("ana@example.com", "Olá", "Tudo certo.")
        assertEquals("Olá", mail.sent().single().subject)
        store.gmailAppPassword = "senha errada"
        try { repo.testImapConnection(); fail() } catch (e: IllegalStateException) { assertTrue(e.message!!.contains("SENHA DE APP")) }
    }
}
