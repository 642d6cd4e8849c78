/*
 * Callback that erases either every profile's data or only the current profile, then clears the
 * delete mode, sets a matching status message and calls onDataChanged.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.domain.FeedbackQueue

internal class DeleteProfileDataAction(
    private val all: Boolean,
    private val store: AppStore,
    private val context: Context,
    private val onDataChanged: () -> Unit,
    private val deleteMode: MutableState<String?>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (all) {
            store.deleteAllProfilesData()
            // Only the all-profiles path also empties the feedback queue; deleting the current
            // profile leaves queued messages alone.
            FeedbackQueue.clearAll(context)
        } else {
            store.deleteCurrentProfileData()
        }
        deleteMode.value = null
        status.value = if (all) "Todos os perfis foram apagados deste aparelho." else "Perfil atual apagado deste aparelho."
        onDataChanged()
    }
}
