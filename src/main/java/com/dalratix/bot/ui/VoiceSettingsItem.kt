/*
 * Renders the voice block of the settings list inside a lazy list item, reading and writing
 * caller-owned MutableState holders and the AppStore directly. It explains voice chat, adds a note
 * when usageMode is "server", and offers a button to open voice chat plus the background controls
 * driven by ChatController. It then lets the user pick ElevenLabs or Cartesia, type that
 * provider's key and save it. Key visibility uses two states: hiding clears showKeys at once,
 * while revealing only sets confirmShowKeys, and nothing here sets showKeys to true. The block
 * ends with the saved-voices heading and its count out of ten.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.SavedVoice

// Voice section item of the settings list.
@Composable
fun LazyItemScope.VoiceSettingsItem(
    strings: AppStrings,
    onOpenVoice: () -> Unit,
    controller: ChatController,
    usageMode: MutableState<String>,
    voiceKey: MutableState<String>,
    voiceProvider: MutableState<String>,
    showKeys: MutableState<Boolean>,
    confirmShowKeys: MutableState<Boolean>,
    voices: MutableState<MutableList<SavedVoice>>,
    store: AppStore,
    context: Context,
) {
    SectionTitle(strings.voice)
    Text(
        "A conversa por voz funciona dentro do app, " +
            "na tela Conversa por voz — e também em segundo plano, " +
            "com um nome de chamada escolhido por você.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Only the exact string "server" shows this note; any other mode value adds nothing.
    if (usageMode.value == "server") {
        Text(
            "No modo servidor, a conversa por voz usa a voz do seu " +
                "próprio aparelho; nos planos Plus, a voz premium " +
                "(ElevenLabs/Cartesia) é ativada neste aparelho, com " +
                "limite mensal de voz. As vozes salvas com sua chave " +
                "funcionam no modo com suas chaves de API.",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Button(onClick = onOpenVoice, modifier = Modifier.padding(top = 8.dp)) {
        Text("Abrir conversa por voz")
    }
    Spacer(Modifier.height(10.dp))
    BackgroundVoiceControls(controller)
    Spacer(Modifier.height(10.dp))
    Text("Ferramenta de voz ativa", fontWeight = FontWeight.SemiBold)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Choosing a chip writes the provider to the store and to the local state. The state
        // change then re-selects the chip and relabels the key field and its guide text.
        for (p in listOf("ElevenLabs", "Cartesia")) {
            FilterChip(
                selected = voiceProvider.value == p,
                onClick = {
                    store.voiceProvider = p
                    voiceProvider.value = p
                },
                label = { Text(p) },
            )
        }
    }
    OutlinedTextField(
        value = voiceKey.value,
        onValueChange = remember(voiceKey) { { t: String -> voiceKey.value = t } },
        label = { Text("Chave ${voiceProvider.value}") },
        singleLine = true,
        visualTransformation = if (showKeys.value) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        trailingIcon = {
            // Revealing keys asks for confirmation first; hiding is immediate.
            TextButton(onClick = {
                if (showKeys.value) showKeys.value = false else confirmShowKeys.value = true
            }) {
                Text(if (showKeys.value) "Ocultar" else "Mostrar")
            }
        },
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    )
    FieldGuideText(FieldGuides.voiceKey(voiceProvider.value))
    // The key is trimmed before saving and stored under the provider selected at click time.
    // Switching chips and then saving stores the same text under the other provider, since the
    // field is not reloaded here.
    Button(
        onClick = {
            store.saveVoiceKey(voiceProvider.value, voiceKey.value.trim())
            Toast.makeText(context, "Chave salva", Toast.LENGTH_SHORT).show()
        },
        modifier = Modifier.padding(top = 6.dp),
    ) { Text("Salvar chave") }
    Spacer(Modifier.height(10.dp))
    // The count comes from the current list size: with three saved voices the heading reads 3/10,
    // and the ten is fixed text.
    Text(
        "Vozes salvas (${voices.value.size}/10) " +
            "— nome + ID da voz do provedor",
        fontWeight = FontWeight.SemiBold,
    )
}
