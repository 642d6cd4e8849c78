/*
 * Holds the local state for three flows that share one status line: exporting a password-encrypted
 * backup, importing one, and deleting profile data. Export checks the two password fields, writes
 * the encrypted JSON to a cache file and offers it through a share chooser. Import picks a file
 * through a content launcher, then shows a password step while pendingImport is set. Deletion
 * moves through a null, "current" or "all" mode and enables its final button only once the
 * confirmation text matches. Every flow writes status, so the message shown is from the latest
 * action.
 */
package com.dalratix.bot.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch

/** Backup cifrado com senha (exportar e importar) e apagar os dados do perfil ou de todos. */
@Composable
fun SecurityAndPrivacySection(controller: ChatController, onDataChanged: () -> Unit) {
    val context = LocalContext.current
    val store = controller.store
    val scope = rememberCoroutineScope()
    // Status holds the latest message from any flow. A blank value hides it at the end of the
    // section.
    val status = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordConfirm = remember { mutableStateOf("") }
    // While this is non-null, the import password field and its buttons are shown.
    val pendingImport = remember { mutableStateOf<String?>(null) }
    val importPassword = remember { mutableStateOf("") }
    // Null shows the two delete choices. "current" or "all" shows the warning, the confirmation
    // field and the final buttons for that scope.
    val deleteMode = remember { mutableStateOf<String?>(null) }
    val deleteConfirmText = remember { mutableStateOf("") }
    // GetContent returns null when the picker is cancelled, and then nothing runs. The import runs
    // in the composition's scope, which is cancelled if this section leaves the composition.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { importBackupFile(context, uri, status, pendingImport, importPassword) }
    }

    Text("Backup cifrado com senha", fontWeight = FontWeight.SemiBold)
    OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth().padding(top = 6.dp),
        label = { Text("Senha do backup") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
    FieldGuideText(FieldGuides.backupPassword)
    OutlinedTextField(passwordConfirm.value, { passwordConfirm.value = it }, Modifier.fillMaxWidth().padding(top = 6.dp),
        label = { Text("Confirme a senha") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
    FieldGuideText(FieldGuides.backupPasswordConfirm)
    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            status.value = when {
                password.value.length < 6 -> " A senha do backup precisa ter pelo menos 6 caracteres."
                password.value != passwordConfirm.value -> " As senhas não conferem."
                else -> {
                    // The file name is fixed, so each export overwrites the previous backup in the
                    // cache directory.
                    val file = File(context.cacheDir, "dalratix-backup.json")
                    file.writeText(store.exportEncryptedBackup(password.value))
                    // The authority must match the FileProvider declared for this package, or
                    // getUriForFile throws.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    // The read grant lets the app picked in the chooser open the content URI.
                    val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, "Salvar ou enviar o backup"))
                    // The fields are cleared only after a successful export. A failed check leaves
                    // them as typed.
                    password.value = ""
                    passwordConfirm.value = ""
                    "✓ Backup cifrado criado (${file.name}). Guarde o arquivo ou envie para o outro aparelho e importe lá com a mesma senha."
                }
            }
        }) { Text("Exportar backup") }
        OutlinedButton(onClick = { importLauncher.launch("*/*") }) { Text("Importar backup") }
    }
    if (pendingImport.value != null) {
        OutlinedTextField(importPassword.value, ImportPasswordAction(importPassword), Modifier.fillMaxWidth().padding(top = 6.dp),
            label = { Text("Senha do arquivo de backup") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        FieldGuideText(FieldGuides.backupImportPassword)
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = ImportBackupAction(store, onDataChanged, pendingImport, importPassword, status)) { Text("Importar agora") }
            TextButton(onClick = ClearPendingImportAction(pendingImport)) { Text("Cancelar") }
        }
    }

    Text("Apagar meus dados", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
    // The mode is read once, so both branches and the button's scope flag agree during this pass.
    val mode = deleteMode.value
    if (mode == null) {
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each choice clears any earlier confirmation text, so text typed for one mode cannot
            // enable the other.
            OutlinedButton(onClick = { deleteConfirmText.value = ""; deleteMode.value = "current" }) { Text("Apagar este perfil") }
            OutlinedButton(onClick = { deleteConfirmText.value = ""; deleteMode.value = "all" }) { Text("Apagar todos os perfis") }
        }
    } else {
        Text(
            if (mode == "all") "Apaga todos os perfis deste aparelho: APIs, configurações, conversas, memórias, arquivos e a fila de mensagens."
            else "Apaga as APIs, configurações, conversas, memórias e arquivos do perfil atual deste aparelho.",
            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall
        )
        OutlinedTextField(deleteConfirmText.value, DeleteConfirmTextAction(deleteConfirmText), Modifier.fillMaxWidth().padding(top = 6.dp),
            label = { Text("Digite APAGAR para confirmar") }, singleLine = true)
        FieldGuideText(FieldGuides.deleteConfirm)
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is enabled only by an exact, case-sensitive "APAGAR"; "apagar" or "APAGAR
            // " keeps it disabled. The first argument is true only in the "all" mode.
            Button(
                onClick = DeleteProfileDataAction(mode == "all", store, context, onDataChanged, deleteMode, status),
                enabled = deleteConfirmText.value == "APAGAR",
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) { Text("Apagar definitivamente") }
            TextButton(onClick = ClearDeleteModeAction(deleteMode)) { Text("Cancelar") }
        }
    }
    if (status.value.isNotBlank()) Text(status.value, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
}
