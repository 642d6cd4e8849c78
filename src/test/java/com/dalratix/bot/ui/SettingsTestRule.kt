package com.dalratix.bot.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.data.AppStore
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** SettingsScreen composed as ScaffoldContent calls it, with the callbacks counted; [refresh] redraws it as a profile change does. */
class SettingsTestRule : TestRule {
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val register = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    lateinit var controller: ChatController
    val store: AppStore get() = controller.store
    val calls = mutableListOf<String>()
    private val profileRefresh = mutableIntStateOf(0)

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(register).around(compose).apply(base, description)

    fun show(languageTag: String = "pt-BR") {
        controller = ChatController(compose.activity, AppStore(compose.activity))
        compose.setContent {
            CompositionLocalProvider(LocalAppStrings provides appStringsForTag("pt-BR")) {
                key(profileRefresh.intValue) {
                    SettingsScreen(controller, true, { calls += "theme $it" }, languageTag, { calls += "language $it" },
                        { calls += "logout" }, { calls += "voice" }, { calls += "switch" }, { calls += "dataChanged" })
                }
            }
        }
    }

    fun refresh() { profileRefresh.intValue++ ; compose.waitForIdle() }

    /** Scrolls the settings list to the first node with [text] and returns it. */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring))
        return compose.onAllNodes(hasText(text, substring)).onFirst()
    }

    fun waitFor(text: String, substring: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}
