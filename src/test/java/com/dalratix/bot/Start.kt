package com.dalratix.bot

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import com.dalratix.bot.data.LlmProvider
import com.dalratix.bot.stubs.LlmStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The Start (README): starts the LLM stand-in of stubs/, starts MainActivity under Robolectric as the
 * launcher does, enters as a guest and asks one question, printing the screen's texts and writing
 * a PNG of each step under target/screenshots. Not part of the default test run: `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val llm = LlmStandIn().apply { keys += "start-key"; models += LlmProvider.GEMINI.defaultModel }

    @get:Rule
    val app = AppRule { it.continueAsGuest(); it.setApiKey("GEMINI", "start-key"); it.logout() }

    @Test
    fun start() {
        show("1-auth")
        app.tap(" Continuar sem login")
        app.waitFor("Como posso ajudar")
        show("2-chat")
        app.send("Olá! O que você faz?")
        app.waitFor("system prompt")
        // The answer streams in; it is done when the streaming dot is gone.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("●", substring = true)).fetchSemanticsNodes().isEmpty() }
        show("3-answer")
        llm.close()
    }

    private fun show(name: String) {
        app.compose.waitForIdle()
        println("== $name")
        texts(app.compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val view = app.compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (${file.path})")
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).filter { it.isNotBlank() } +
            node.children.flatMap { texts(it) }
}
