/*
 * Supplies the settings screen's account section with fixed button and field labels; three of them
 * switch between English and Portuguese by a flag. It also checks a connected Gmail account off
 * the main thread and reports the result through a state string. It draws the two usage-mode
 * choices, which write the chosen mode to both UI state and the store, and renders the provider
 * dropdown, which marks providers that have a saved key. The state objects passed in are shared
 * with the caller, so writes here recompose whatever reads them there.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.LlmProvider
import com.dalratix.bot.domain.GmailRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Rótulos dos botões e campos da seção de conta (SettingsScreenItem).
@Composable internal fun SettingsScreenGuestSwitch(en: Boolean) = Text(if (en) "Log in / switch account" else "Entrar / trocar de conta")
@Composable internal fun SettingsScreenSwitchLabel(en: Boolean) = Text(if (en) "Switch account" else "Trocar de conta")
@Composable internal fun SettingsScreenLogoutLabel(en: Boolean) = Text(if (en) "Log out" else "Sair")
@Composable internal fun SettingsScreenSyncLabel() = Text("Sincronizar agora")
@Composable internal fun SettingsScreenExportLabel() = Text("Exportar")
@Composable internal fun SettingsScreenNameFieldLabel() = Text("Seu nome ou apelido")
@Composable internal fun SettingsScreenSaveLabel() = Text("Salvar nome")
@Composable internal fun SettingsScreenGmailLabel() = Text("Conectar Gmail")
@Composable internal fun SettingsScreenGmailCheckLabel() = Text("Verificar Gmail")
@Composable internal fun SettingsScreenGmailRemoveLabel() = Text("Desconectar Gmail")
@Composable internal fun SettingsScreenCopyLabel() = Text("Copiar SHA-1")
@Composable internal fun SettingsScreenImapEmailFieldLabel() = Text("Seu Gmail")
@Composable internal fun SettingsScreenAppPasswordFieldLabel() = Text("Senha de app (16 dígitos)")
@Composable internal fun SettingsScreenImapLabel() = Text("Conectar com senha de app")
@Composable internal fun SettingsScreenImapHelpLabel() = Text("Criar senha de app")
@Composable internal fun SettingsScreenCalendarLabel() = Text("Permitir calendário")
@Composable internal fun SettingsScreenCalendarCheckLabel() = Text("Ver próximos 7 dias")
@Composable internal fun SettingsScreenLocationLabel() = Text("Atualizar clima")
@Composable internal fun SettingsScreenInstagramTokenFieldLabel() = Text("Token do Instagram")
@Composable internal fun SettingsScreenInstagramLabel() = Text("Conectar Instagram")
@Composable internal fun SettingsScreenInstagramClearLabel() = Text("Desconectar Instagram")
@Composable internal fun SettingsScreenYoutubeLabel() = Text("Conectar YouTube")
@Composable internal fun SettingsScreenYoutubeClearLabel() = Text("Desconectar YouTube")
@Composable internal fun SettingsScreenModelFieldLabel() = Text("Modelo")
/**
 * LlmProvider.valueOf throws if provider.value is not an entry name. Values set by the provider
 * menu below are always entry names.
 */
@Composable internal fun SettingsScreenApiKeyFieldLabel(provider: MutableState<String>) = Text("Chave de API do ${LlmProvider.valueOf(provider.value).label}")
@Composable internal fun SettingsScreenSaveKeysLabel() = Text("Salvar motor")
@Composable internal fun SettingsScreenPlansTitle() = Text("Planos DalratixBot Plus")
/**
 * Closing only clears showPlans; the plans button in the usage card sets it.
 */
@Composable internal fun SettingsScreenPlansClose(showPlans: MutableState<Boolean>) = TextButton(onClick = { showPlans.value = false }) { Text("Fechar") }

/** Confere se o Gmail conectado (OAuth ou senha de app) responde. */
internal fun SettingsScreenGmailCheck(scope: CoroutineScope, gmailStatus: MutableState<String>, store: AppStore) {
    // A new repository is built for each check, so it reads the store's current connection data.
    val gmail = GmailRepository(store)
    // With nothing connected, the check stops here without launching a coroutine.
    if (!gmail.isConnected()) { gmailStatus.value = "Gmail não conectado."; return }
    // This message is written before the launch, so it shows while the network work runs.
    gmailStatus.value = "Verificando o Gmail..."
    scope.launch {
        // Any exception from the IO block becomes status text. The result is written back after
        // withContext returns to the scope's dispatcher.
        gmailStatus.value = try {
            val email = withContext(Dispatchers.IO) {
                // When IMAP is set up, it is tested first. If that test throws, the profile fetch
                // is skipped and the error is shown. The test's return value is not used.
                if (gmail.hasImap()) gmail.testImapConnection()
                // Only the emailAddress field of the fetched profile reaches the success message.
                FetchGmailProfile(store)(this).optString("emailAddress")
            }
            "✓ Gmail funcionando: $email"
        } catch (e: Exception) {
            " " + (e.message ?: "Não consegui confirmar a conexão com o Gmail.")
        }
    }
}

/** Cartão de um modo de uso: tocar grava o modo ("server" ou "keys") no perfil. */
@Composable
private fun UsageModeOption(mode: String, title: String, text: String, usageMode: MutableState<String>, store: AppStore, context: Context) {
    // The whole row is the click target. The radio button has a null onClick, so it only shows the
    // selection.
    Row(
        Modifier.fillMaxWidth().clickable {
            // UI state and the stored mode are set together, so the card shows the choice and the
            // profile keeps it. The toast shows on every tap, even when the mode is already
            // selected.
            usageMode.value = mode
            store.usageMode = mode
            Toast.makeText(context, "Modo escolhido: $title", Toast.LENGTH_SHORT).show()
        }.padding(vertical = 6.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = usageMode.value == mode, onClick = null, modifier = Modifier.padding(8.dp))
        Column {
            Text(title, fontWeight = FontWeight.Bold)
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The server option is paired with a button that opens the plans dialog by setting showPlans.
 */
@Composable
internal fun SettingsScreenUsageCard(usageMode: MutableState<String>, store: AppStore, context: Context, showPlans: MutableState<Boolean>) {
    UsageModeOption("server", "Servidor do DalratixBot",
        "Sem chave de API: a conversa passa pelo servidor do DalratixBot, liberada para todos. Os planos Plus incluem a voz premium.",
        usageMode, store, context)
    OutlinedButton(onClick = { showPlans.value = true }, modifier = Modifier.padding(start = 12.dp, bottom = 10.dp)) { Text("Ver planos Plus") }
}

/**
 * The keys option has no extra button.
 */
@Composable
internal fun SettingsScreenKeysCard(usageMode: MutableState<String>, store: AppStore, context: Context) {
    UsageModeOption("keys", "Minhas chaves de API",
        "Você usa sua própria chave (Gemini, Groq, Claude, ChatGPT ou Muse), escolhida em Raciocínio abaixo.",
        usageMode, store, context)
}

/** Campo do motor e a lista de provedores; ✓ marca os que já têm chave salva. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.SettingsScreenProviderMenu(provider: MutableState<String>, expanded: Boolean, setExpanded: (Boolean) -> Unit, store: AppStore) {
    // The field is read-only and only anchors the menu. It shows the label of the provider named
    // in provider.value.
    OutlinedTextField(
        value = LlmProvider.valueOf(provider.value).label,
        onValueChange = {},
        readOnly = true,
        label = { Text("Motor de raciocínio") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable)
    )
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { setExpanded(false) }) {
        // Every provider is listed, and the ✓ is recomputed from store.apiKey on each composition.
        // Choosing one only sets provider.value and closes the menu; nothing is written to the
        // store here.
        LlmProvider.entries.forEach { p ->
            DropdownMenuItem(
                text = { Text(p.label + if (store.apiKey(p.name).isNotBlank()) " ✓" else "") },
                onClick = { provider.value = p.name; setExpanded(false) }
            )
        }
    }
}
