package com.dalratix.bot.ui

import com.dalratix.bot.AppRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val app = AppRule { }

    @Test
    fun entersAsGuest() {
        app.tap(" Continuar sem login")
        app.waitFor("Como posso ajudar")
    }
}
