/*
 * Returns the YouTube summary text through a YouTubeRepository over the given AppStore.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.AppStore
import com.dalratix.bot.domain.YouTubeRepository
import kotlinx.coroutines.CoroutineScope

internal class FetchYouTubeSummary(private val store: AppStore) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        // A new repository is built on every call.
        return YouTubeRepository(store).summaryText()
    }
}
