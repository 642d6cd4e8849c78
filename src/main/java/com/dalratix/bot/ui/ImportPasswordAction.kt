/*
 * Text-change callback that stores each typed string as the import password.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

internal class ImportPasswordAction(private val importPassword: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(text: String) {
        importPassword.value = text
    }
}
