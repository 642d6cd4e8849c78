/*
 * Renders the lower part of the settings list as one lazy-list item: a memory entry box,
 * permission and location controls, update checking, a support form, the security section and an
 * about text. The class owns no state of its own; every MutableState, the store, the controller,
 * the coroutine scope and the permission launcher are handed in by the caller, so values written
 * here survive only as long as the caller keeps those holders. Location and update results are
 * written asynchronously into the shared states, and the texts shown below the buttons recompose
 * when they change.
 */
package com.dalratix.bot.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.domain.appVersionName
import com.dalratix.bot.domain.checkForUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Constructor parameters are the whole dependency surface; Content reads and writes the shared
 * MutableState values directly instead of returning results.
 */
class SettingsScreenItemContent(
    private val strings: AppStrings,
    private val context: Context,
    private val controller: ChatController,
    private val onDataChanged: () -> Unit,
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val locationEnabled: MutableState<Boolean>,
    private val store: AppStore,
    private val locationText: MutableState<String>,
    private val scope: CoroutineScope,
    private val updateStatus: MutableState<String>,
    private val supportPresetKey: MutableState<Int>,
    private val supportPresetText: MutableState<String>,
) {

    /**
     * Declared as an extension on LazyItemScope so it can only be called from inside a lazy list
     * item builder.
     */
    @Composable
    fun LazyItemScope.Content() {
            // The draft lives in a plain remember, so it survives recomposition but is reset if
            // this lazy item leaves composition.
            val newMemory = remember { mutableStateOf("") }
            OutlinedTextField(
                value = newMemory.value,
                onValueChange = { newMemory.value = it },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                label = { Text("Nova memória") }
            )
            FieldGuideText(FieldGuides.memory)
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The text is passed to addMemory as typed, even when empty, and the field is then
                // cleared unconditionally.
                Button(onClick = { controller.addMemory(newMemory.value); newMemory.value = "" }) { Text("Salvar") }
                OutlinedButton(onClick = { controller.addMemories() }) { Text("Salvar memórias") }
            }
        SectionTitle(strings.permissions)
        // The grant result is delivered to the launcher's callback, which the caller owns; nothing
        // here reads it.
        Button(onClick = {
            permLauncher.launch(arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,   // permissões de localização
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        }) { Text("Solicitar permissões") }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        OutlinedButton(onClick = {
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, modifier = Modifier.padding(top = 6.dp)) { Text("Abrir configurações do app") }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Permitir que o DalratixBot use minha localização", modifier = Modifier.weight(1f))
            // The switch updates the on-screen state and persists the consent in the store in the
            // same step.
            Switch(checked = locationEnabled.value, onCheckedChange = { locationEnabled.value = it; store.setLocationConsent(it) })
        }
        // Either fine or coarse permission is enough to proceed; only when both are missing is the
        // lookup skipped.
        Button(onClick = {
            val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!fine && !coarse) {
                locationText.value = "Permissão necessária."
            } else {
                // This sets only the in-memory flag; the stored consent changes only through the
                // switch above.
                locationEnabled.value = true
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                try {
                    // GPS is tried first and the network provider is used only when GPS has no
                    // cached fix.
                    val last = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                    if (last != null) {
                        // Coordinates are rounded to five decimals with the default locale, so a
                        // latitude of -23.550520 may show as -23,55052 on a Portuguese device;
                        // accuracy is truncated, so 12.8 m shows as 12 m.
                        locationText.value = "Lat ${"%.5f".format(last.latitude)}, Lng ${"%.5f".format(last.longitude)}\nPrecisão ±${last.accuracy.toInt()} m"
                    } else {
                        // With no cached fix, one GPS update is requested, and its callback runs
                        // on the main looper, so the Compose state is written on the UI thread.
                        lm.requestSingleUpdate(android.location.LocationManager.GPS_PROVIDER, { loc -> locationText.value = "Lat ${"%.5f".format(loc.latitude)}, Lng ${"%.5f".format(loc.longitude)}\nPrecisão ±${loc.accuracy.toInt()} m" }, context.mainLooper)
                    }
                } catch (_: SecurityException) { locationText.value = "Permissão necessária." }
            }
        }, modifier = Modifier.padding(top = 6.dp)) { Text("Obter localização") }
        if (locationText.value.isNotBlank()) Text(locationText.value, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
        // -- Atualizações pelo site oficial ---------------------------------
        SectionTitle("Atualizações pelo site oficial")
        Text(
            "O DalratixBot é distribuído pelo site oficial (não está na Play Store). Versão instalada: ${appVersionName(context)}. " +
                "Quando houver uma versão mais nova, o app avisa ao abrir e você atualiza baixando do site.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
        )
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DalratixWebUI.DOWNLOAD_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text("Baixar versão mais recente") }
            OutlinedButton(onClick = {
                scope.launch {
                    // The progress text is set before the suspending check so the user sees
                    // feedback while it runs.
                    updateStatus.value = "Verificando…"
                    // Any exception from the check is turned into null, which selects the "could
                    // not check" message below.
                    val info = runCatching { checkForUpdate(context) }.getOrNull()
                    // Branches are checked in order: a failed check first, then an available
                    // update with its version and publish date, otherwise the installed version is
                    // reported as current.
                    updateStatus.value = when {
                        info == null -> "Não foi possível verificar agora. Tente baixar direto do site."
                        info.updateAvailable -> "Nova versão ${info.latestVersion} disponível (publicada em ${info.publishedAt}). Toque em “Baixar versão mais recente”."
                        else -> "Você já está na versão mais recente (${appVersionName(context)})."
                    }
                }
            }) { Text("Verificar atualizações") }
        }
        if (updateStatus.value.isNotBlank()) {
            Text(updateStatus.value, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
        }
        // -- Ajuda, feedback e denúncia --------------------------------
        SectionTitle("Ajuda, feedback e denúncia")
        Text(
            "Teve uma dificuldade, achou um bug, quer sugerir algo ou denunciar? Para dificuldades, a IA pode responder agora; nos outros casos, envie para o desenvolvedor responder ou corrigir.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))
        // Changing supportPresetKey disposes and recreates SupportForm, so its remembered state
        // resets and it reads the preset values again.
        key(supportPresetKey.value) {
            SupportForm(
                controller = controller,
                initialKind = if (supportPresetText.value.isNotBlank()) "feedback" else "dificuldade",
                initialText = supportPresetText.value,
            )
        }
        // -- Segurança e privacidade ---------------------------------------
        SectionTitle("Segurança e privacidade")
        // onDataChanged is passed through so that section can notify the caller after it alters
        // stored data.
        SecurityAndPrivacySection(controller, onDataChanged)
        SectionTitle(strings.about)
        Text("DalratixBot 1.0.23 — assistente pessoal de IA.\nPacote: com.dalratix.bot\nMotores: Muse, Claude, Gemini, Groq e ChatGPT (com suas chaves de API). Voz: ElevenLabs ou Cartesia.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(30.dp))
    }
}
