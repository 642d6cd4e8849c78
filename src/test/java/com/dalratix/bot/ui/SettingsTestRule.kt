package com.dalratix.bot.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import com.dalratix.bot.AppRule
import com.dalratix.bot.data.AppStore
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** MainActivity started by [AppRule], with Settings opened from the top bar as a person opens them (no secure lock: the gate lets them in). */
class SettingsTestRule(prepare: (AppStore) -> Unit = { it.continueAsGuest() }) : TestRule {
    val app = AppRule(prepare)
    val compose get() = app.compose
    val store get() = app.store
    private val opened = object : ExternalResource() {
        override fun before() { open() }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(app).around(opened).apply(base, description)

    fun open() = app.tapIcon("Configurações")

    /** Scrolls Settings to the first node with [text] and returns it. */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) if (runCatching { lists[i].performScrollToNode(hasText(text, substring)) }.isSuccess) break
        return compose.onAllNodes(hasText(text, substring)).onFirst()
    }

    fun waitFor(text: String) = app.waitFor(text)
}
