/*
 * Pulls from the cloud in a coroutine on the given scope and puts the returned status text into
 * syncMsg.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState

import com.dalratix.bot.data.AppStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SyncPullAction(
    private val scope: CoroutineScope,
    private val store: AppStore,
    private val syncMsg: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Each call launches its own coroutine, and invoke returns before the pull finishes.
        scope.launch {
            syncMsg.value = store.pullFromCloud()
        }
    }
}
