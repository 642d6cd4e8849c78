package com.dalratix.bot.domain

import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.stubs.MailStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GmailRepositoryTest {
    private val store = AppStore(ApplicationProvider.getApplicationContext())

    @Test
    fun readsOverImapAndSendsOverSmtp() = MailStandIn("eu@gmail.com", "abcd efgh ijkl mnop").use { mail ->
        val uid = mail.deliver("Clínica Sorriso <ana@example.com>", "=?UTF-8?B?UmV1bmnDo28=?=", "Olá, tudo certo?")
        mail.deliver("bob@example.com", "Antigo", "visto", seen = true)
        store.gmailImapEmail = "eu@gmail.com"
        store.gmailAppPassword = "abcd efgh ijkl mnop"
        val repo = GmailRepository(store)
        val unread = repo.listMessages("in:inbox is:unread")
        assertEquals(listOf("Reunião" to "Clínica Sorriso <ana@example.com>"), unread.map { it.subject to it.from })
        // The text is sent quoted-printable; the snippet reads it decoded.
        assertEquals("Olá, tudo certo?", unread.single().snippet)
        repo.markRead(uid.toString())
        assertTrue(mail.isSeen(uid))
        repo.sendMessage("ana@example.com", "Olá", "Tudo certo.")
        assertEquals("Olá", mail.sent().single().subject)
        store.gmailAppPassword = "senha errada"
        try { repo.testImapConnection(); fail() } catch (e: IllegalStateException) { assertTrue(e.message!!.contains("SENHA DE APP")) }
    }
}
