/*
 * Drives MainActivity from the sign-in screen through AppRule with nothing prepared beforehand.
 * One test registers, switches profiles and signs back in, checking that memories follow the
 * account. Another renames, pins, exports and deletes a conversation from the drawer. The third
 * opens the capabilities screen and then Settings behind the device lock. Typing finds a text
 * field by its label and scrolls to it first, and every sign-in goes through the Gmail tab.
 */
package com.dalratix.bot.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.dalratix.bot.AppRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The app shell from MainActivity: sign-in, profiles, the drawer, capabilities and the Settings gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ShellTest {
    /**
     * Unlike SettingsTestRule's default, the empty prepare block does not continue as guest.
     */
    @get:Rule
    val app = AppRule { }

    /**
     * Matches only editable nodes, so a label shared with a tab, such as Gmail, resolves to the
     * field.
     */
    private fun type(label: String, text: String) =
        app.compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    private fun signInWithPassword(password: String, register: Boolean) {
        // Clicks the node with role Tab and text Gmail through its OnClick action, leaving the
        // Gmail field with the same text untouched.
        app.compose.onNode(hasText("Gmail") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performSemanticsAction(SemanticsActions.OnClick)
        // Registering is the form's default; signing in needs this link first.
        if (!register) app.tap("Já tenho conta — entrar")
        type("Gmail", "ana@gmail.com")
        type("Senha", password)
        app.tap(if (register) " Criar conta com Gmail" else " Entrar com Gmail")
    }

    @Test
    fun entersAsGuestOrWithPasswordAndSwitchesProfile() {
        // With three characters, registration is refused with the toast below and the form stays
        // open for the next try.
        signInWithPassword("123", register = true)
        assertEquals("A senha precisa de pelo menos 6 caracteres", ShadowToast.getTextOfLatestToast())
        signInWithPassword("segredo1", register = true)
        app.waitFor("Como posso ajudar")
        // This request to remember is what the account's memories hold after signing back in.
        app.send("lembre que eu gosto de café")

        // Settings > account: switch profile, and come back with Voltar
        app.tapIcon("Configurações")
        app.scrollTo("Logado via Gmail e senha: ana@gmail.com")
        app.scrollTo("Trocar de conta")
        app.tap("Trocar de conta")
        // Voltar returns to the same account, whose conversation still shows the message.
        app.tap(" Voltar")
        app.waitFor("lembre que eu gosto de café")
        app.tapIcon("Configurações")
        app.scrollTo("Sair")

        app.tap("Sair")
        app.tap(" Continuar sem login")
        app.waitFor("Como posso ajudar")
        // A guest gets a fresh profile without the account's memories.
        assertTrue(app.store.isGuest() && app.store.loadMemories().isEmpty())

        app.tapIcon("Configurações")
        app.scrollTo("Entrar / trocar de conta")
        app.tap("Entrar / trocar de conta")
        signInWithPassword("errada!", register = false)
        assertEquals("Gmail ou senha incorretos", ShadowToast.getTextOfLatestToast())
        // The e-mail typed in another case opens the same profile.
        type("Gmail", "Ana@Gmail.com")
        type("Senha", "segredo1")
        app.tap(" Entrar com Gmail")
        assertEquals("Bem-vindo de volta! Suas APIs e configurações foram restauradas.", ShadowToast.getTextOfLatestToast())
        // The memory saved before signing out comes back with the account.
        assertEquals(listOf("lembre que eu gosto de café"), app.store.loadMemories().map { it.text })
    }

    /**
     * Opens the drawer, then the options menu of the conversation titled [title], then the given
     * entry.
     */
    private fun openOptions(title: String, entry: String) {
        app.tapIcon("Histórico de conversas")
        app.tapIcon("Opções de $title")
        app.tap(entry)
    }

    @Test
    fun drawerRenamesPinsExportsAndDeletes() {
        app.tap(" Continuar sem login")
        app.send("Receita de bolo de cenoura")
        app.waitFor("Para respostas completas")
        // The title made from the first message drops both occurrences of de: Receita de bolo de
        // cenoura becomes Receita bolo cenoura.
        openOptions("Receita bolo cenoura", "Renomear")
        type("Título", "Bolo")
        app.tap("Salvar")
        app.waitFor("Bolo")
        app.tapIcon("Opções de Bolo")
        app.tap("Fixar")
        app.waitFor("Fixadas")
        app.tapIcon("Opções de Bolo")
        app.tap("Exportar")
        app.tap("DalratixBot • MD")
        // The Markdown file starts with the title as a heading, then the first speaker in bold.
        assertTrue(File(app.store.loadGenerated().single().path).readText().startsWith("# Bolo\n\n**Você**"))
        openOptions("Bolo", "PDF")
        val chooser = shadowOf(app.compose.activity.application).nextStartedActivity
        // The PDF goes out through a chooser; the share intent is wrapped inside it, with the file
        // as its stream.
        val pdf = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        val bytes = app.compose.activity.contentResolver.openInputStream(pdf)!!.use { it.readBytes() }
        // ISO-8859-1 maps every byte to one character, so the binary PDF decodes without loss for
        // these text checks.
        assertTrue(String(bytes, Charsets.ISO_8859_1).let { it.startsWith("%PDF-1.4") && it.contains("(Receita de bolo de cenoura) Tj") })

        app.tap("Nova conversa")
        app.waitFor("Como posso ajudar")
        openOptions("Bolo", "Excluir")
        // Two Excluir nodes exist now, the menu entry and the dialog's button; the last one is the
        // confirmation.
        app.compose.onAllNodesWithText("Excluir").onLast().performClick()
        app.compose.waitForIdle()
        // Only the new conversation is left after the deletion.
        assertEquals(listOf("Nova conversa"), app.store.loadConversations().map { it.title })
    }

    @Test
    fun capabilitiesAndTheSettingsGate() {
        app.tap(" Continuar sem login")
        app.tap("O que o DalratixBot pode fazer")
        app.waitFor("Conversar por voz")
        // Scrolls the first scrollable list down to the note about signing in again with the same
        // account.
        app.compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Entre de novo com a mesma conta", substring = true))
        val keyguard = app.compose.activity.getSystemService(KeyguardManager::class.java)
        // With a secure lock, opening Settings starts the device's credential check as an
        // activity.
        shadowOf(keyguard).setIsDeviceSecure(true)
        app.tap("Chat")
        app.tapIcon("Configurações")
        // Cancelling the check keeps Settings closed and shows the toast below.
        app.answerStartedActivity(Activity.RESULT_CANCELED)
        assertEquals("Configurações bloqueadas — confirme o PIN ou a digital do celular", ShadowToast.getTextOfLatestToast())
        app.tapIcon("Configurações")
        app.answerStartedActivity(Activity.RESULT_OK)
        // After RESULT_OK, Settings open, which reaching the account entry confirms.
        app.scrollTo("Entrar / trocar de conta")
    }
}
