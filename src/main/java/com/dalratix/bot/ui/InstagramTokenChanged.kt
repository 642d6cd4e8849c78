/*
 * Copies each edit of the token field into the input state that InstagramConnectClick reads and
 * clears.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class InstagramTokenChanged(
    private val instagramTokenInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        instagramTokenInput.value = text
    }
}
