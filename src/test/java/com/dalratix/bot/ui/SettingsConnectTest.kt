package com.dalratix.bot.ui

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalratix.bot.stubs.GmailStandIn
import com.dalratix.bot.stubs.InstagramStandIn
import com.dalratix.bot.stubs.MailStandIn
import com.dalratix.bot.stubs.YouTubeStandIn
import com.google.android.gms.auth.api.identity.AuthorizationClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Gmail, Instagram and YouTube connected from Settings of a started MainActivity, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SettingsConnectTest {
    /**
     * The rule starts MainActivity as a guest and opens Settings before each test, so every test
     * begins on that screen.
     */
    @get:Rule val s = SettingsTestRule()

    @Test
    fun gmailConnectsWithGoogleAuthorizationChecksAndDisconnects() = GmailStandIn().use { gmail ->
        gmail.emailAddress = "ana@gmail.com"
        s.node("Conectar Gmail").performClick()
        s.waitFor("✓ Gmail conectado: ana@gmail.com.")
        assertTrue(s.store.gmailAccessToken.startsWith(AuthorizationClient.TOKEN_PREFIX))
        assertEquals("ana@gmail.com", s.store.gmailConnectedEmail)
        s.node("Verificar Gmail").performClick()
        s.waitFor("✓ Gmail funcionando: ana@gmail.com")
        s.node("Desconectar Gmail").performClick()
        s.node("Gmail desconectado neste aparelho.").assertExists()
        // Disconnecting revokes the grant for the connected account as well as clearing the local
        // token.
        assertEquals("ana@gmail.com", AuthorizationClient.revoked.last().account.name)
        assertEquals("", s.store.gmailAccessToken)
    }

    @Test
    fun gmailConnectsWithAnAppPasswordOverImap() = MailStandIn("ana@gmail.com", "abcd efgh ijkl mnop").use {
        s.node("Seu Gmail").performTextInput("ana@gmail.com")
        // Only 8 of the 16 characters, so the first attempt is refused with the hint below.
        s.node("Senha de app (16 dígitos)").performTextInput("abcd efgh")
        s.node("Conectar com senha de app").performClick()
        // substring matching, since the hint may sit inside a longer message.
        s.node("Informe seu Gmail e a senha de app de 16 dígitos.", substring = true).assertExists()
        // Replacement rather than input, because performTextInput would append to the 8 characters
        // already typed.
        s.node("Senha de app (16 dígitos)").performTextReplacement("abcd efgh ijkl mnop")
        s.node("Conectar com senha de app").performClick()
        s.waitFor("✓ Gmail conectado por senha de app: ana@gmail.com.")
        // The spaces are dropped on save, so "abcd efgh ijkl mnop" becomes 16 characters.
        assertEquals("abcdefghijklmnop", s.store.gmailAppPassword)
    }

    @Test
    fun instagramAndYoutubeConnect() = InstagramStandIn().use { instagram ->
        YouTubeStandIn().use { youtube ->
            instagram.token = "IGQ-ana"
            instagram.account = InstagramStandIn.Account("1", "ana.fotos", 120, 80, listOf(InstagramStandIn.Post("p1", "Praia", 10, 2)))
            youtube.channel = YouTubeStandIn.Channel("UC1", "Canal da Ana", 1500, 90000, listOf(YouTubeStandIn.Video("v1", "Primeiro", 100, 10)))
            s.node("Token do Instagram").performTextInput("IGQ-ana")
            s.node("Conectar Instagram").performClick()
            s.waitFor("✓ Instagram conectado.\n◉ Seu Instagram (@ana.fotos)")
            assertEquals("IGQ-ana", s.store.instagramToken)

            s.node("Conectar YouTube").performClick()
            s.waitFor("✓ YouTube conectado.\n▶ Seu canal no YouTube: Canal da Ana")
            assertTrue(s.store.youtubeAccessToken.contains("youtube.readonly"))
        }
    }
}
