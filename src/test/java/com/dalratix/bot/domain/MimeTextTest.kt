package com.dalratix.bot.domain

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MimeTextTest {
    @Test
    fun decodesEncodedWordHeaders() {
        assertEquals("Reunião amanhã às 15h", MimeText.decodeHeader("=?UTF-8?B?UmV1bmnDo28gYW1hbmjDow==?= =?ISO-8859-1?Q?_=E0s_15h?="))
        assertEquals("Plain subject", MimeText.decodeHeader("Plain   subject"))
    }

    @Test
    fun prefersPlainTextAndStripsHtml() {
        val multipart = "Content-Type: multipart/alternative; boundary=\"b1\"\r\n\r\n" +
            "--b1\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n<p>Oi</p>\r\n" +
            "--b1\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\nOl=C3=A1 mundo\r\n--b1--\r\n"
        assertEquals("Olá mundo", MimeText.extractText(multipart))
        val html = "Content-Type: text/html\r\n\r\n<p>Linha 1<br>Linha&nbsp;2</p><p>Fim &amp; <b>tchau</b></p>"
        assertEquals("Linha 1\nLinha 2\n\n Fim &  tchau", MimeText.extractText(html))
    }
}
