/*
 * Saves the trimmed name from shared state into the store, then confirms it with a short toast.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dalratix.bot.data.AppStore

class SaveDisplayNameAction(
    private val store: AppStore,
    private val context: Context,
    private val displayName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        store.displayName = displayName.value.trim()
        // The toast reads the name back from the store, so it shows the stored value.
        Toast.makeText(context, "Salvo! Vou te chamar de ${store.displayName}", Toast.LENGTH_SHORT).show()
    }
}
