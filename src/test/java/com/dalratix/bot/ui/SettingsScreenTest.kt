/*
 * Exercises each part of Settings for a guest named Ana as a person uses it, through
 * SettingsTestRule's node lookup, which scrolls the settings list to a text before returning it.
 * Each test acts on the screen and then checks both what is shown (nodes, toasts, started
 * activities) and what AppStore or FeedbackQueue now hold. Helpers type into a labelled field by
 * replacing its text, and return to the chat to send a message and wait for its reply, so a test
 * can see a setting take effect outside the screen.
 */
package com.dalratix.bot.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.dalratix.bot.data.LlmProvider
import com.dalratix.bot.domain.DalratixSite
import com.dalratix.bot.domain.FeedbackQueue
import com.dalratix.bot.stubs.LlmStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Settings of a started MainActivity, used as a person uses them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SettingsScreenTest {
    /**
     * The name Ana set here is what the backup import must restore and what the deletion must
     * clear.
     */
    @get:Rule val s = SettingsTestRule { it.continueAsGuest(); it.displayName = "Ana" }

    /**
     * Replaces rather than appends, so typing twice into the same field leaves only the second
     * text.
     */
    private fun type(label: String, text: String) = s.node(label).performTextReplacement(text)

    /** Back to the chat, sends [text] and waits for [answer]. */
    private fun chat(text: String, answer: String) {
        s.app.tap("Chat")
        // The chat stays open after the reply arrives; tests call s.open() to return to Settings.
        s.app.send(text)
        s.waitFor(answer)
    }

    @Test
    fun syncButtonsAndTheEncryptedBackupMoveTheProfile() {
        s.node("Sincronizar agora").performClick()
        // With no sync server set up, the sync button ends in this message instead of moving any
        // data.
        s.waitFor("Não há servidor de sincronização")
        s.node("Exportar").performClick()
        s.waitFor("✓ Perfil salvo neste aparelho")

        // Three characters are under the six-character minimum, so the export stops with the error
        // below instead of creating a file.
        type("Senha do backup", "abc")
        type("Confirme a senha", "abc")
        s.node("Exportar backup").performClick()
        s.node("A senha do backup precisa ter pelo menos 6 caracteres.", substring = true).assertExists()
        type("Senha do backup", "segredo1")
        type("Confirme a senha", "segredo1")
        s.node("Exportar backup").performClick()
        s.node("✓ Backup cifrado criado", substring = true).assertExists()
        // A successful export hands the file to the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(s.compose.activity).nextStartedActivity.action)

        // The name is changed after the backup was made, so the import below has something to
        // restore.
        type("Seu nome ou apelido", "Outro")
        s.node("Salvar nome").performClick()
        assertEquals("Salvo! Vou te chamar de Outro", ShadowToast.getTextOfLatestToast())
        s.node("Importar backup").performClick()
        // Answers the file picker with dalratix-backup.json in the cache directory, where the
        // export above is expected to have written it.
        s.app.answerStartedActivity(data = Intent().setData(Uri.fromFile(File(s.compose.activity.cacheDir, "dalratix-backup.json"))))
        s.waitFor("Senha do arquivo de backup")
        type("Senha do arquivo de backup", "segredo1")
        s.node("Importar agora").performClick()
        // The app reloads the imported profile on the chat (whose top bar opens Settings); Settings hold the name again.
        s.open()
        // Ana, not Outro: the import replaced the profile with the one saved in the backup.
        s.node("Seu nome ou apelido").assert(hasText("Ana"))
    }

    @Test
    fun deletingMyDataNeedsTheTypedWord() {
        s.node("Apagar este perfil").performClick()
        // Lowercase does not count; the confirm button stays disabled until the word matches in
        // case too.
        type("Digite APAGAR para confirmar", "apagar")
        s.node("Apagar definitivamente").assertIsNotEnabled()
        type("Digite APAGAR para confirmar", "APAGAR")
        s.node("Apagar definitivamente").performClick()
        s.open()
        // After deletion the name field no longer holds Ana, and the stored name is the empty
        // string.
        s.node("Seu nome ou apelido").assert(hasText("Ana").not())
        assertEquals("", s.store.displayName)
    }

    @Test
    fun memoriesAreAddedAndRemoved() {
        s.node("Nova memória").performTextInput("gosto de café sem açúcar")
        s.node("Salvar").performClick()
        s.node("gosto de café sem açúcar").assertExists()
        // single() also fails if saving stored the memory twice.
        assertEquals("gosto de café sem açúcar", s.store.loadMemories().single().text)
        // Only one memory exists, so there is exactly one remove button to find.
        s.compose.onNodeWithContentDescription("Remover memória").performClick()
        s.node("Nada salvo ainda", substring = true).assertExists()
        assertTrue(s.store.loadMemories().isEmpty())
    }

    @Test
    fun usageModePlanProviderModelAndKeyAreSaved() = LlmStandIn().use { llm ->
        llm.keys += "gsk-123"
        // LlmStandIn accepts only the listed key and model, so the chat reply below shows whether
        // the saved key reached it.
        llm.models += LlmProvider.GROQ.defaultModel
        s.node("Servidor do DalratixBot").performClick()
        // The two usage-mode buttons store the plain strings server and keys.
        assertEquals("server", s.store.usageMode)
        s.node("Minhas chaves de API").performClick()
        assertEquals("keys", s.store.usageMode)
        // The Plus plan's proof of payment goes to the support form.
        s.node("Ver planos Plus").performClick()
        s.compose.onNodeWithText("Quero assinar o DalratixBot Plus (Pix R$ 14,90/mês)").performScrollTo().performClick()
        s.compose.onNodeWithText("Enviar comprovante / pedir ajuda").performScrollTo().performClick()
        // The chosen plan's text is carried into the support form, followed by this device's id
        // from the store.
        s.node("Quero assinar o DalratixBot Plus (Pix R$ 14,90/mês, DalratixBot Store). Código deste aparelho: ${s.store.deviceId}", substring = true).assertExists()

        s.node("Motor de raciocínio").performClick()
        s.compose.onNodeWithText("Groq").performClick()
        // Choosing Groq fills in its default model.
        s.node(LlmProvider.GROQ.defaultModel).assertExists()
        // Saved without a key, the engine stays unconfigured and the chat answers locally.
        s.node("Salvar motor").performClick()
        assertEquals("Motor Groq salvo", ShadowToast.getTextOfLatestToast())
        chat("oi", "Para respostas completas")
        s.open()
        // The surrounding spaces are typed on purpose; the next assertion shows they are trimmed
        // before saving.
        s.node("Chave de API do Groq").performTextInput(" gsk-123 ")
        s.node("Salvar motor").performClick()
        assertEquals("gsk-123", s.store.apiKey("GROQ"))
        // Every value in the plain dalratix_store preferences is searched, so the key must not be
        // stored there as text.
        assertFalse(s.compose.activity.getSharedPreferences("dalratix_store", 0).all.values.joinToString().contains("gsk-123"))
        // With the key saved, the reply comes from the configured model instead of the local
        // answer.
        chat("olá", "Echo from ${LlmProvider.GROQ.defaultModel}: \"olá\"")
    }

    @Test
    fun voicesAreAddedActivatedAndDeleted() {
        s.node("Nome da voz").performTextInput("Narrador")
        s.node("ID da voz (ElevenLabs)").performTextInput("abc123")
        s.node("Adicionar voz").performClick()
        // A saved voice is listed by its provider and voice id.
        s.node("ElevenLabs • abc123").assertExists()
        val voice = s.store.loadVoices().single()
        s.node("Ativar").performClick()
        assertEquals("Voz ativa: Narrador", ShadowToast.getTextOfLatestToast())
        // activeVoiceId holds the SavedVoice's own id, not the provider's voice id abc123.
        assertEquals(voice.id, s.store.activeVoiceId)
        s.node("Excluir").performClick()
        s.compose.onNodeWithText("ElevenLabs • abc123").assertDoesNotExist()
        assertTrue(s.store.loadVoices().isEmpty())
        // Deleting the active voice also resets the active id to the empty string.
        assertEquals("", s.store.activeVoiceId)
    }

    // Wider than the platform's preferred dialog width (320dp), the picker is remeasured every frame and never idle.
    @Test @Config(qualifiers = "w320dp-h800dp")
    fun themeAndLanguageChangeTheWholeApp() {
        // Reads the colour the text was laid out with; light text, with luminance above 0.5, means
        // the dark theme is on.
        fun textLuminance(text: String): Float {
            val layout = mutableListOf<TextLayoutResult>()
            s.node(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            return layout.single().layoutInput.style.color.luminance()
        }
        assertTrue(textLuminance("Tema escuro") > 0.5f)
        val label = s.node("Tema escuro").fetchSemanticsNode().boundsInRoot
        // The switch has no text of its own, so it is found as the toggleable node whose vertical
        // centre lies within the label's bounds, which puts it on the same row.
        s.compose.onNode(isToggleable() and SemanticsMatcher("beside it") { it.boundsInRoot.center.y in label.top..label.bottom }).performClick()
        assertTrue(textLuminance("Tema escuro") < 0.5f)
        assertFalse(s.store.darkTheme)

        // True when the Chat button ends in the left half of the root; in a left-to-right layout
        // it sits on the right.
        val chatButtonOnTheLeft = {
            s.compose.onNodeWithText("Chat").fetchSemanticsNode().boundsInRoot.right < s.compose.onRoot().fetchSemanticsNode().size.width / 2
        }
        assertFalse(chatButtonOnTheLeft())
        s.node("Português (Brasil) • pt-BR", substring = true).performClick()
        s.compose.onNodeWithText("Português (Portugal)").assertExists()
        // The picker's search field is the last text input on screen; typing árabe filters out the
        // Portuguese entries.
        s.compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("árabe")
        s.compose.onNodeWithText("Português (Portugal)").assertDoesNotExist()
        s.compose.onNodeWithText("• ar-SA", substring = true).performClick()
        // Arabic texts, laid out right to left: the top bar's end is on the left.
        s.node("اللغة").assertExists()
        assertTrue(chatButtonOnTheLeft())
        // The language is stored as its tag.
        assertEquals("ar-SA", s.store.appLanguage)
    }

    @Test
    fun updateCheckAndSupportFormWhileTheSiteIsAPlaceholder() {
        // While the site is a placeholder, the update check cannot reach it and ends in the
        // message below.
        assertTrue(DalratixSite.isPlaceholder())
        s.node("Verificar atualizações").performClick()
        s.waitFor("Não foi possível verificar agora")
        s.node("Baixar versão mais recente").performClick()
        // The download button still opens DOWNLOADS_URL in another app.
        assertEquals(DalratixSite.DOWNLOADS_URL, shadowOf(s.compose.activity).nextStartedActivity.dataString)

        s.node("Descreva o que aconteceu").performTextInput("O erro 429 aparece no chat")
        s.node("Responder agora").performClick()
        // The local help answers from the description alone; the 429 in it brings up the entry for
        // that error.
        s.waitFor("Resposta da ajuda local:")
        s.node("Erro 429 = você bateu no limite", substring = true).assertExists()
        s.node("Enviar ao desenvolvedor").performClick()
        s.waitFor("Guardado na fila deste aparelho. O canal de envio pelo site")
        s.node("1 mensagem(ns) na fila deste aparelho.").assertExists()
        // The queued entry is JSON whose text field is the description exactly as typed.
        assertEquals("O erro 429 aparece no chat", FeedbackQueue.pending(s.compose.activity).single().optString("text"))
    }
}
