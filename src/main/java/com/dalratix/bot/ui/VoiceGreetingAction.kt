/*
 * Speaks a greeting chosen by the app language, then sets the voice state to IDLE.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState
import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore

class VoiceGreetingAction(
    private val controller: ChatController,
    private val store: AppStore,
    private val strings: AppStrings,
    private val state: MutableState<VoiceUiState>
) {
    suspend fun run() {
        // Portuguese locales get a fixed greeting; every other language uses strings.emptyTitle.
        val greeting = if (AppLanguages.localeFor(store.appLanguage).language == "pt")
            "Olá, Lumi! Como posso ajudar?" else strings.emptyTitle
        controller.voice.speakAndWait(greeting)
        // IDLE is set only after speakAndWait returns, so this code leaves the state untouched
        // while greeting.
        state.value = VoiceUiState.IDLE
    }
}
