package com.dalratix.bot.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.AppRule
import com.dalratix.bot.data.LlmProvider
import com.dalratix.bot.stubs.CalendarStandIn
import com.dalratix.bot.stubs.GmailStandIn
import com.dalratix.bot.stubs.LlmStandIn
import com.dalratix.bot.stubs.WeatherStandIn
import com.dalratix.bot.stubs.YouTubeStandIn
import com.google.android.gms.auth.api.identity.AuthorizationClient
import java.io.File
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The chat of a started MainActivity: messages typed as a person types them, answered by the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val app = AppRule {
        it.continueAsGuest()
        it.gmailAccessToken = AuthorizationClient.tokenFor(listOf("https://www.googleapis.com/auth/gmail.modify"))
        it.gmailTokenExpiresAt = System.currentTimeMillis() + 600_000
        it.youtubeAccessToken = AuthorizationClient.tokenFor(listOf("https://www.googleapis.com/auth/youtube.readonly"))
        it.youtubeTokenExpiresAt = System.currentTimeMillis() + 600_000
    }

    private fun has(text: String) = app.compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Sends [text] and waits until the answer, holding [expect], is whole (no streaming dot, no stop button). */
    private fun ask(text: String, expect: String) {
        app.send(text)
        app.compose.waitUntil(20_000) { has(expect) && !has("●") && !has("Interromper") }
    }

    private fun icon(description: String) = app.compose.onAllNodesWithContentDescription(description).onLast().performClick()

    @Test
    fun answersThroughAProviderAndActsOnTheAnswer() = LlmStandIn().use { llm ->
        llm.keys += "k"
        llm.models += LlmProvider.GEMINI.defaultModel
        var n = 0
        var slow = 0
        llm.reply = {
            // The first answer to "devagar" takes 5 s; the one that replaces it comes after it.
            if ("devagar" in it.lastUserText && slow++ == 0) Thread.sleep(5000)
            when {
                "short title" in it.lastUserText -> "Nota"
                "planilha" in it.lastUserText -> "Sua planilha:\n\n| Ano | Vendas |\n|---|---:|\n| 2025 | 10 |"
                else -> "Versão ${++n}: pronto.\n```file:nota.txt\nOlá, mundo\n```"
            }
        }
        app.store.setApiKey("GEMINI", "k")
        ask("Escreva uma nota", "Versão 1: pronto.")
        assertTrue(has("Arquivo · salvo na Biblioteca de Arquivos"))
        assertEquals("Olá, mundo\n", File(app.store.loadGenerated().single { it.name == "nota.txt" }.path).readText())

        icon("Copiar")
        val clip = application.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("Versão 1: pronto."))
        icon("Regenerar")
        app.compose.waitUntil(20_000) { has("Versão 2: pronto.") && !has("●") && !has("Interromper") }
        assertFalse(has("Versão 1"))
        // A long press saves the message as a document in the File Library.
        app.compose.onNodeWithText("Versão 2: pronto.", substring = true, useUnmergedTree = true).performTouchInput { longClick() }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mensagem salva na Biblioteca de Arquivos: Nota_"))
        assertTrue(File(app.store.loadGenerated().first().path).readText().startsWith("Versão 2: pronto."))
        icon("Denunciar")
        app.waitFor("Descreva o que aconteceu")
        assertTrue(has("Denúncia sobre esta mensagem do DalratixBot"))
        app.tap("Fechar")
        // The spreadsheet saved is the answer to that very message, its table as CSV rows.
        ask("exporte esta planilha", "Sua planilha:")
        app.compose.waitUntil(5_000) { app.store.loadGenerated().any { it.name.startsWith("planilha_") } }
        assertEquals("\"Ano\",\"Vendas\"\n\"2025\",\"10\"", File(app.store.loadGenerated().first { it.name.startsWith("planilha_") }.path).readText())
        // Regenerate while an answer is on its way: the one it replaces leaves no interruption behind.
        app.send("devagar")
        app.waitFor("Interromper")
        icon("Regenerar")
        assertTrue(has("Interromper"))
        app.compose.waitUntil(20_000) { has("Versão 4: pronto.") && !has("●") && !has("Interromper") }
        assertFalse(app.store.loadConversations().flatMap { it.messages }.any { "A geração foi interrompida" in it.text })

        app.tapIcon("Histórico de conversas")
        app.tap("Biblioteca de Arquivos")
        app.waitFor("document • ")
        assertTrue(has("nota.txt"))
    }

    @Test
    fun answersOfflineTakesMemoriesAndRunsTimeWeatherAndCalendar() = WeatherStandIn().use { weather ->
        weather.places += WeatherStandIn.Place("São Paulo", "BR", -23.55, -46.63, "2026-01-01T12:00", 25.0, 60, 26.0, 0, 10.0)
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        CalendarStandIn.install()
        application.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Ana") })

        ask("lembre que gosto de café", "Para respostas completas da IA")
        ask("oi, me chamo Ana", "Olá, Ana! Estou respondendo no modo local")
        assertEquals("Ana", app.store.displayName)
        ask("o que você lembra?", "O que eu lembro sobre você:")
        assertTrue(has("•  lembre que gosto de café") && has("•  me chamo Ana"))
        ask("que horas são", "(${TimeZone.getDefault().id})")
        ask("clima em São Paulo", "Clima agora em São Paulo: céu limpo, 25°C")
        ask("agende dentista amanhã às 15h", "Evento criado no calendário: Dentista")
        ask("minha agenda de amanhã", "Sua agenda de amanhã:")
        assertTrue(has("15:00 — Dentista"))
    }

    @Test
    fun readsMailSendsAReplyShowsTheChannelAttachesAndDictates() = GmailStandIn().use { gmail ->
        YouTubeStandIn().use { youtube ->
            gmail.inbox += GmailStandIn.Mail("Ana <ana@example.com>", "Reunião", "Podemos às 15h?")
            youtube.channel = YouTubeStandIn.Channel("UC1", "Canal da Ana", 1500, 90000, listOf(YouTubeStandIn.Video("v1", "Primeiro", 100, 10)))

            ask("mostre meus e-mails não lidos", "Seus e-mails não lidos:")
            assertTrue(has("1. Reunião (não lido)"))
            ask("responda o primeiro e-mail dizendo que confirmo", "Preparei esta resposta para ana@example.com")
            ask("confirmar envio", "E-mail enviado para ana@example.com")
            assertEquals("Re: Reunião", gmail.sent.single().header("Subject"))
            assertTrue(gmail.sent.single().body.contains("Confirmo"))
            assertFalse(gmail.inbox.single().unread)
            ask("como está meu canal do youtube", "Seu canal no YouTube: Canal da Ana")

            val file = File(application.filesDir, "lista.txt").apply { writeText("pão, leite") }
            app.tapIcon("Anexar arquivo")
            // A file Uri has no display name: the app names the copy by its guess, "arquivo".
            app.answerStartedActivity(data = Intent().setData(Uri.fromFile(file)))
            app.waitFor(" arquivo")
            ask("veja a lista", "Para respostas completas da IA")
            assertTrue(ShadowToast.showedToast("Mensagem enviada com anexo"))
            val sent = app.store.loadConversations().flatMap { it.messages }.single { it.attachmentName == "arquivo" }
            assertEquals("file", sent.kind)
            assertEquals("pão, leite", File(sent.attachmentPath!!).readText())

            app.tapIcon("Gravar áudio")
            val asked = app.answerStartedActivity(data = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("bom dia")))
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
            app.compose.waitUntil(20_000) { has("Olá! Estou respondendo no modo local") && !has("●") }
            assertTrue(has("bom dia"))
        }
    }
}
