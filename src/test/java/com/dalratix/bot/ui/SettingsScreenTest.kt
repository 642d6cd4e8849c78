package com.dalratix.bot.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalratix.bot.data.LlmProvider
import com.dalratix.bot.domain.DalratixSite
import com.dalratix.bot.domain.FeedbackQueue
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val s = SettingsTestRule()

    @Test
    fun accountSectionSwitchesLogsOutAndSyncs() {
        s.show()
        s.node("Você está usando o DalratixBot sem login (convidado).").assertExists()
        s.node("Entrar / trocar de conta").performClick()
        s.node("Sincronizar agora").performClick()
        s.waitFor("Não há servidor de sincronização")
        s.node("Exportar").performClick()
        s.waitFor("✓ Perfil salvo neste aparelho")

        s.store.loginToAccount("Google", "ana@gmail.com", "Ana")
        s.refresh()
        s.node("Logado via Google: ana@gmail.com").assertExists()
        s.node("Trocar de conta").performClick()
        s.node("Sair").performClick()
        assertEquals(listOf("switch", "switch", "logout"), s.calls)
    }

    @Test
    fun encryptedBackupExportsAndImportsWithItsPassword() {
        s.show()
        s.store.displayName = "Ana"
        s.node("Senha do backup").performTextInput("abc")
        s.node("Confirme a senha").performTextInput("abc")
        s.node("Exportar backup").performClick()
        s.node("A senha do backup precisa ter pelo menos 6 caracteres.", substring = true).assertExists()

        s.node("Senha do backup").performTextReplacement("segredo1")
        s.node("Confirme a senha").performTextReplacement("segredo1")
        s.node("Exportar backup").performClick()
        s.node("✓ Backup cifrado criado", substring = true).assertExists()
        val activity = shadowOf(s.compose.activity)
        assertEquals(Intent.ACTION_CHOOSER, activity.nextStartedActivity.action)
        val backup = File(s.compose.activity.cacheDir, "dalratix-backup.json")

        s.store.displayName = "Outro"
        s.node("Importar backup").performClick()
        val pick = activity.nextStartedActivityForResult
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
        s.waitFor("Senha do arquivo de backup")
        s.node("Senha do arquivo de backup").performTextInput("segredo1")
        s.node("Importar agora").performClick()
        s.node("✓ Backup importado", substring = true).assertExists()
        assertEquals("Ana", s.store.displayName)
        assertEquals(listOf("dataChanged"), s.calls)
    }

    @Test
    fun deletingMyDataNeedsTheTypedWord() {
        s.show()
        s.store.displayName = "Ana"
        s.node("Apagar este perfil").performClick()
        s.node("Digite APAGAR para confirmar").performTextInput("apagar")
        s.node("Apagar definitivamente").assertIsNotEnabled()
        s.node("Digite APAGAR para confirmar").performTextReplacement("APAGAR")
        s.node("Apagar definitivamente").performClick()
        s.node("Perfil atual apagado deste aparelho.").assertExists()
        assertEquals("", s.store.displayName)
        assertEquals(listOf("dataChanged"), s.calls)
    }

    @Test
    fun memoriesAreAddedAndRemoved() {
        s.show()
        s.node("Nova memória").performTextInput("gosto de café sem açúcar")
        s.node("Salvar").performClick()
        s.node("gosto de café sem açúcar").assertExists()
        assertEquals("gosto de café sem açúcar", s.store.loadMemories().single().text)
        s.compose.onNodeWithContentDescription("Remover memória").performClick()
        s.node("Nada salvo ainda", substring = true).assertExists()
        assertTrue(s.store.loadMemories().isEmpty())
    }

    @Test
    fun usageModePlanProviderModelAndKeyAreSaved() {
        s.show()
        s.node("Servidor do DalratixBot").performClick()
        assertEquals("server", s.store.usageMode)
        s.node("Minhas chaves de API").performClick()
        assertEquals("keys", s.store.usageMode)
        // The Plus plan's proof of payment goes to the support form.
        s.node("Ver planos Plus").performClick()
        s.compose.onNodeWithText("Quero assinar o DalratixBot Plus (Pix R$ 14,90/mês)").performScrollTo().performClick()
        s.compose.onNodeWithText("Enviar comprovante / pedir ajuda").performScrollTo().performClick()
        s.node("Quero assinar o DalratixBot Plus (Pix R$ 14,90/mês, DalratixBot Store). Código deste aparelho: ${s.store.deviceId}", substring = true).assertExists()

        s.node("Motor de raciocínio").performClick()
        s.compose.onNodeWithText("Groq").performClick()
        s.node(LlmProvider.GROQ.defaultModel).assertExists()
        // Saved without a key, the engine stays unconfigured and the chat answers locally.
        s.node("Salvar motor").performClick()
        assertEquals("Motor Groq salvo", ShadowToast.getTextOfLatestToast())
        assertFalse(s.controller.llm.isConfigured())
        s.node("Chave de API do Groq").performTextInput(" gsk-123 ")
        s.node("Salvar motor").performClick()
        assertEquals("GROQ", s.store.llmProvider)
        assertEquals("gsk-123", s.store.apiKey("GROQ"))
        assertTrue(s.controller.llm.isConfigured())
    }

    @Test
    fun voicesAreAddedActivatedAndDeleted() {
        s.show()
        s.node("Nome da voz").performTextInput("Narrador")
        s.node("ID da voz (ElevenLabs)").performTextInput("abc123")
        s.node("Adicionar voz").performClick()
        s.node("ElevenLabs • abc123").assertExists()
        val voice = s.store.loadVoices().single()
        s.node("Ativar").performClick()
        assertEquals("Voz ativa: Narrador", ShadowToast.getTextOfLatestToast())
        assertEquals(voice.id, s.store.activeVoiceId)
        s.node("Excluir").performClick()
        s.compose.onNodeWithText("ElevenLabs • abc123").assertDoesNotExist()
        assertTrue(s.store.loadVoices().isEmpty())
        assertEquals("", s.store.activeVoiceId)
    }

    @Test
    fun languagePickerSearchesAndApplies() {
        s.show()
        s.node("Português (Brasil) • pt-BR", substring = true).performClick()
        s.compose.onNodeWithText("Português (Portugal)").assertExists()
        s.compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("japon")
        s.compose.onNodeWithText("Português (Portugal)").assertDoesNotExist()
        s.compose.onNodeWithText("日本語 (日本)").performClick()
        assertEquals(listOf("language ja-JP"), s.calls)
        s.compose.onNodeWithText("日本語 (日本)").assertDoesNotExist()
    }

    @Test
    fun updateCheckAndSupportFormWhileTheSiteIsAPlaceholder() {
        assertTrue(DalratixSite.isPlaceholder())
        s.show()
        s.node("Verificar atualizações").performClick()
        s.waitFor("Não foi possível verificar agora")
        s.node("Baixar versão mais recente").performClick()
        assertEquals(DalratixSite.DOWNLOADS_URL, shadowOf(s.compose.activity).nextStartedActivity.dataString)

        s.node("Descreva o que aconteceu").performTextInput("O erro 429 aparece no chat")
        s.node("Responder agora").performClick()
        s.waitFor("Resposta da ajuda local:")
        s.node("Erro 429 = você bateu no limite", substring = true).assertExists()
        s.node("Enviar ao desenvolvedor").performClick()
        s.waitFor("Guardado na fila deste aparelho. O canal de envio pelo site")
        s.node("1 mensagem(ns) na fila deste aparelho.").assertExists()
        assertEquals("O erro 429 aparece no chat", FeedbackQueue.pending(s.compose.activity).single().optString("text"))
    }
}
