/*
 * Clears the stored Instagram token and reports the disconnect in the status state.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState
import com.dalratix.bot.data.AppStore

@Suppress("FunctionName")
internal class InstagramDisconnectClick(
    private val store: AppStore,
    private val instagramStatus: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        store.instagramToken = ""
        instagramStatus.value = "Instagram desconectado neste aparelho."
    }
}
