package com.dalratix.bot.ui

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalratix.bot.data.AppStore

/**
 * File-level state outlives any single composition, so these values persist while the process
 * lives rather than resetting each time the screen is shown.
 */
private var tab by mutableStateOf(0)
private var googleAccounts by mutableStateOf(listOf<String>())
private var facebookAccounts by mutableStateOf(listOf<String>())
private var accountsLoaded by mutableStateOf(false)

private fun login(store: AppStore, ctx: Context, en: Boolean, onLoggedIn: () -> Unit, method: String, id: String, name: String? = null) {
    // A true result means an existing account's data was restored, which selects the welcome-back
    // message over the first-time one.
    val restored = store.loginToAccount(method, id, name)
    android.widget.Toast.makeText(ctx, when {
        restored && en -> "Welcome back! Your APIs and settings were restored."
        restored -> "Bem-vindo de volta! Suas APIs e configurações foram restauradas."
        en -> "Welcome to DalratixBot!"
        else -> "Bem-vindo ao DalratixBot!"
    }, android.widget.Toast.LENGTH_LONG).show()
    // Called whether or not data was restored, only after the toast is queued.
    onLoggedIn()
}

private fun continueWithoutLogin(store: AppStore, ctx: Context, en: Boolean, onLoggedIn: () -> Unit) {
    store.continueAsGuest()
    android.widget.Toast.makeText(ctx, if (en) "Continuing without an account. You can log in later in Settings > Account."
        else "Continuando sem login. Você pode entrar depois em Configurações > Conta.", android.widget.Toast.LENGTH_LONG).show()
    onLoggedIn()
}

/** Builds a display name from the part of an email address before the "@". */
private fun nameFromEmail(email: String) =
    email.substringBefore("@").replace('.', ' ').replace('_', ' ')
        .split(" ").filter { it.isNotBlank() }
        .joinToString(" ") { it.replaceFirstChar { ch -> ch.uppercase() } }

/** Reads the Google and Facebook accounts registered on this device. */
private fun loadAccounts(am: AccountManager) {
    // Any failure yields an empty list rather than an error, so one account type failing does not
    // hide accounts of the other type.
    googleAccounts = try { am.getAccountsByType("com.google").map { it.name } } catch (_: Exception) { emptyList() }
    facebookAccounts = try { am.getAccountsByType("com.facebook.authlogin").map { it.name } } catch (_: Exception) { emptyList() }
    // Marked loaded even when both lists are empty, so a device with no accounts is still treated
    // as finished loading.
    accountsLoaded = true
}

/** Provider whose account picker is currently open. */
private var pickerProvider by mutableStateOf<String?>(null)

/**
 * Opens the system account chooser limited to accounts of [type].
 */
private fun openAccountPicker(pickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, ctx: Context, provider: String, type: String) {
    // Set before launching so the result handler can tell which provider the chosen account
    // belongs to. Every failure path below clears it, so no stale provider is left for a later
    // result.
    pickerProvider = provider
    val intent = AccountManager.newChooseAccountIntent(null, null, arrayOf(type), null, null, null, null)
    if (intent != null) {
        try { pickerLauncher.launch(intent) }
        catch (e: Exception) {
            pickerProvider = null
            android.widget.Toast.makeText(ctx, "Seletor de contas indisponível neste celular", android.widget.Toast.LENGTH_SHORT).show()
        }
    } else {
        pickerProvider = null
        android.widget.Toast.makeText(ctx, "Nenhuma conta $provider encontrada neste celular", android.widget.Toast.LENGTH_SHORT).show()
    }
}

private var gName by mutableStateOf(""); private var gEmail by mutableStateOf("")
private var fName by mutableStateOf(""); private var fEmail by mutableStateOf("")
private var phone by mutableStateOf("")
private var otpSent by mutableStateOf("")
private var otpInput by mutableStateOf("")
private var email by mutableStateOf("")
private var password by mutableStateOf("")
private var isRegister by mutableStateOf(false)

@Composable
private fun ProviderHeader(logo: Int, title: String) {
    Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(logo), null, Modifier.size(30.dp))
        Spacer(Modifier.width(10.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}
