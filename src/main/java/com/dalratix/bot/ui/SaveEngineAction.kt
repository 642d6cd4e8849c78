/*
 * Writes the chosen provider, then the trimmed model and API key saved under that same provider
 * string, and shows a toast with the provider's label.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.LlmProvider

/**
 * Salva o provedor escolhido com o modelo e a chave de API correspondentes.
 */
class SaveEngineAction(
    private val store: AppStore,
    private val context: Context,
    private val provider: MutableState<String>,
    private val model: MutableState<String>,
    private val apiKey: MutableState<String>
) : () -> Unit {
    override fun invoke() {

        // The provider string itself is stored as is. Only the model and key are trimmed.
        store.llmProvider = provider.value
        store.setModel(provider.value, model.value.trim())
        store.setApiKey(provider.value, apiKey.value.trim())
        // This runs after all three writes, so the store is already updated before the string is
        // resolved to an LlmProvider for its label.
        Toast.makeText(context, "Motor ${LlmProvider.valueOf(provider.value).label} salvo", Toast.LENGTH_SHORT).show()

    }
}
