/*
 * Returns the Gmail profile JSON through a GmailRepository over the given AppStore.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.AppStore
import com.dalratix.bot.domain.GmailRepository
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class FetchGmailProfile(private val store: AppStore) {
    suspend operator fun invoke(scope: CoroutineScope): JSONObject {
        // A new repository is built on every call.
        return GmailRepository(store).profile()
    }
}
