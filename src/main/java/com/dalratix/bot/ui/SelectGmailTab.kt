/*
 * Switches the shared Compose tab state to index 3 when invoked.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

internal class SelectGmailTab(private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tab.value = 3
    }
}
