/*
 * Three composables for the settings list: a card for one saved voice, the add/edit form that
 * follows the voice list, and a row for one saved memory. The card and the form share the editing,
 * newVoiceName and newVoiceId states. While editing is null the form's button appends a new voice;
 * otherwise it replaces the voice with the same id. Every change to voices assigns a new list to
 * the state and then persists it through AppStore.saveVoices.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.MemoryItem
import com.dalratix.bot.data.SavedVoice

/** Uma voz salva: nome, provedor e ID, com ativar, editar e excluir. */
@Composable
fun VoiceItem(
    v: SavedVoice,
    store: AppStore,
    context: Context,
    voiceProvider: MutableState<String>,
    editing: MutableState<SavedVoice?>,
    newVoiceName: MutableState<String>,
    newVoiceId: MutableState<String>,
    voices: MutableState<MutableList<SavedVoice>>,
) {
    Card(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Column(Modifier.padding(10.dp)) {
            Text(v.name, fontWeight = FontWeight.SemiBold)
            Text("${v.provider} • ${v.voiceId}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each button gets its click handler from a call that captures this voice and the
                // states it needs, built anew on each recomposition.
                TextButton(onClick = SetActiveVoiceAction(store, v, context, voiceProvider)) { Text("Ativar") }
                TextButton(onClick = EditVoiceAction(v, editing, newVoiceName, newVoiceId)) { Text("Editar") }
                TextButton(onClick = DeleteVoiceAction(store, v, voices)) { Text("Excluir") }
            }
        }
    }
}

/** Formulário de adicionar/editar voz (até 10) e, depois, Aparência (tema) e o título de Memória. */
@Composable
fun NewVoiceSection(
    strings: AppStrings,
    newVoiceName: MutableState<String>,
    newVoiceId: MutableState<String>,
    voiceProvider: MutableState<String>,
    context: Context,
    store: AppStore,
    editing: MutableState<SavedVoice?>,
    voices: MutableState<MutableList<SavedVoice>>,
    darkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
) {
    // Text is kept as typed; trimming happens only when the voice is saved.
    OutlinedTextField(newVoiceName.value, { newVoiceName.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text("Nome da voz") }, singleLine = true)
    FieldGuideText(FieldGuides.voiceName)
    OutlinedTextField(newVoiceId.value, { newVoiceId.value = it }, Modifier.fillMaxWidth().padding(top = 6.dp),
        label = { Text("ID da voz (${voiceProvider.value})") }, singleLine = true)
    FieldGuideText(FieldGuides.voiceId(voiceProvider.value))
    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The checks run in order: a blank trimmed name or ID stops first, then the 10-voice
        // limit, which applies only when adding. With 10 voices saved, Adicionar voz shows the
        // limit toast, while editing one of them still saves.
        Button(onClick = {
            val name = newVoiceName.value.trim()
            val id = newVoiceId.value.trim()
            val current = editing.value
            when {
                name.isBlank() || id.isBlank() -> Toast.makeText(context, "Preencha o nome e o ID da voz", Toast.LENGTH_SHORT).show()
                current == null && voices.value.size >= 10 -> Toast.makeText(context, "Limite de 10 vozes salvas", Toast.LENGTH_SHORT).show()
                else -> {
                    // Edits match on SavedVoice.id, not voiceId, and copy only name and voiceId,
                    // so an edited voice keeps its original provider while a new one takes the
                    // current voiceProvider. A new list is built and assigned so the state sees a
                    // changed value. If no voice has the edited id, the list comes back unchanged.
                    voices.value = (if (current == null) voices.value + SavedVoice(name = name, voiceId = id, provider = voiceProvider.value)
                        else voices.value.map { if (it.id == current.id) it.copy(name = name, voiceId = id) else it }).toMutableList()
                    store.saveVoices(voices.value)
                    // Clearing editing and both fields returns the form to add mode; the cancel
                    // button below does the same without saving.
                    editing.value = null
                    newVoiceName.value = ""
                    newVoiceId.value = ""
                    Toast.makeText(context, "Voz salva: $name", Toast.LENGTH_SHORT).show()
                }
            }
        }) { Text(if (editing.value == null) "Adicionar voz" else "Salvar voz") }
        if (editing.value != null) {
            TextButton(onClick = { editing.value = null; newVoiceName.value = ""; newVoiceId.value = "" }) { Text(strings.cancel) }
        }
    }

    SectionTitle(strings.appearance)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Tema escuro", modifier = Modifier.weight(1f))
        // The switch holds no state. It shows darkTheme and reports taps through onThemeChange, so
        // it stays put unless the caller passes the new value back.
        Switch(checked = darkTheme, onCheckedChange = onThemeChange)
    }

    SectionTitle(strings.memory)
}

/** Uma memória salva, com o botão de removê-la. */
@Composable
fun MemoryItem(item: MemoryItem, controller: ChatController) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(item.text, modifier = Modifier.weight(1f))
        // RemoveMemory builds the click handler from the controller and this item.
        IconButton(onClick = RemoveMemory(controller, item)) { Icon(Icons.Default.Delete, contentDescription = "Remover memória") }
    }
}
