/*
 * Switches the shared Compose tab state to index 1 when invoked.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

internal class SelectFacebookTab(private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tab.value = 1
    }
}
