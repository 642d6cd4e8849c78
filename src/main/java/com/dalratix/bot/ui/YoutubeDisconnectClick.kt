/*
 * Clears the stored YouTube access token and resets its expiry to zero, then reports the
 * disconnect in the status state.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState
import com.dalratix.bot.data.AppStore

@Suppress("FunctionName")
internal class YoutubeDisconnectClick(
    private val store: AppStore,
    private val youtubeStatus: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        store.youtubeAccessToken = ""
        store.youtubeTokenExpiresAt = 0L
        youtubeStatus.value = "YouTube desconectado neste aparelho."
    }
}
