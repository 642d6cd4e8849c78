package com.dalratix.bot

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.data.AppStore
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** MainActivity started as the launcher starts it, after [prepare] set up the store (default: a guest). */
class AppRule(private val prepare: (AppStore) -> Unit = { it.continueAsGuest() }) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val store get() = AppStore(ApplicationProvider.getApplicationContext())
    private val setup = object : ExternalResource() {
        override fun before() {
            // FileProvider keeps the roots it found (an earlier test's files folder) for the whole JVM.
            ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
            // Granted, the microphone and notifications are not asked for at start (unanswered, that request
            // would cancel the next ones, and it would be the first activity the app starts).
            shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
                .grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS)
            prepare(store)
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(setup).around(compose).apply(base, description)

    fun tap(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    fun tapIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /** Types into the chat's message field and taps Send. */
    fun send(text: String) {
        compose.onNode(hasSetTextAction() and hasText("Mensagem", substring = true)).performTextInput(text)
        tapIcon("Enviar")
    }

    /** Scrolls whichever list holds it (Settings, the drawer...) to the first node with [text]; fails when none does. */
    fun scrollTo(text: String) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        val n = lists.fetchSemanticsNodes().size
        for (i in 0 until n) if (runCatching { lists[i].performScrollToNode(hasText(text, substring = true)) }.isSuccess) return
        throw AssertionError("No list holds \"$text\"")
    }

    fun waitFor(text: String, timeoutMs: Long = 15_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the activity that the app started for a result (picker, camera, recognizer...). */
    fun answerStartedActivity(resultCode: Int = Activity.RESULT_OK, data: Intent? = null): Intent {
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, resultCode, data)
        compose.waitForIdle()
        return started.intent
    }
}
