/*
 * Draws a scrollable sign-in screen where the user can enter as a guest or through one of four
 * tabs: Google, Facebook, a phone number with a code shown on screen, or Gmail with a password.
 * Every successful path ends in one of two helpers, login or continueWithoutLogin, which update
 * the AppStore, show a toast and call onLoggedIn. Device accounts are read from AccountManager
 * when the screen enters composition, after asking for GET_ACCOUNTS if needed, and they appear as
 * tap-to-enter cards. The system account chooser opens through an activity-result launcher, and
 * the provider it was opened for sits in shared state that openAccountPicker sets and the
 * launcher's callback reads and clears. All fields and the selected tab are remembered inside the
 * composable, so they reset when the screen leaves composition.
 */
package com.dalratix.bot.ui

import android.Manifest
import androidx.compose.runtime.MutableState
import androidx.activity.result.ActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import android.content.Intent
import android.content.Context
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dalratix.bot.R
import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * Entry point of the screen. onLoggedIn runs after any successful login and after guest entry.
 * onCancel, when given, only adds a back button that calls it directly, without touching the
 * store.
 */
@SuppressLint("MissingPermission")
@Composable
fun AuthScreen(store: AppStore, onLoggedIn: () -> Unit, onCancel: (() -> Unit)? = null) {
    // This context is used for AccountManager, the permission check, every toast and the chooser
    // intent.
    val context = LocalContext.current
    // The MutableState object itself is kept so it can be handed to the tab click handlers, while
    // tab reads and writes the same value by delegation. Index 0 is Google, 1 Facebook, 2 WhatsApp
    // and 3 Gmail.
    val tabState = remember { mutableStateOf(0) }
    var tab by tabState
    // True for any speech tag starting with "en", such as "en-US". It switches only the texts
    // written in both languages; the texts inside the four tabs have no English variant and stay
    // in Portuguese.
    val en = AppLanguages.speechTag(store.appLanguage).startsWith("en")

    // Accounts actually registered on this phone (Settings -> Accounts), listed per provider
    // as one-tap entries.
    val accountManager = remember { AccountManager.get(context) }
    // Holds emails of device accounts whose type contains "google", and stays empty until
    // loadAccounts runs.
    var googleAccounts by remember { mutableStateOf<List<String>>(emptyList()) }
    // Same as googleAccounts, but for account types containing "facebook".
    var facebookAccounts by remember { mutableStateOf<List<String>>(emptyList()) }
    // Stays false until the first read finishes, so the "no accounts found" hints in the tabs
    // never show while the list is still unknown.
    var accountsLoaded by remember { mutableStateOf(false) }
    fun loadAccounts() {
        // Reads every account visible to the app. Without GET_ACCOUNTS the platform may expose
        // fewer or none, and then both lists simply come out empty.
        val all = accountManager.accounts
        // Keeps only names containing "@" and types containing "google" in any letter case.
        // distinct() then drops repeats, so an email registered under two matching types gives one
        // card, not two.
        googleAccounts = all.filter { it.name.contains("@") && it.type.contains("google", true) }.map { it.name }.distinct()
        facebookAccounts = all.filter { it.name.contains("@") && it.type.contains("facebook", true) }.map { it.name }.distinct()
        // Set even when both lists are empty, which is what lets each tab switch from showing
        // nothing to showing its hint.
        accountsLoaded = true
    }
    // Account names are only exposed to apps holding GET_ACCOUNTS at runtime, so request it once
    // and then read the list. If denied, the manual account field below still works.
    val accountsPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { loadAccounts() }
    // Keyed on Unit, so it runs once each time the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            loadAccounts()
        } else {
            // The launcher callback calls loadAccounts whatever the user answers, so
            // accountsLoaded becomes true even after a denial.
            accountsPermLauncher.launch(Manifest.permission.GET_ACCOUNTS)
        }
    }

    // System Facebook/Google account chooser. The account type is the real provider signal:
    // com.google -> Google, com.facebook.authlogin -> Facebook.
    val pickerProviderState = remember { mutableStateOf<String?>(null) }
    // Reads and writes the same object that openAccountPicker sets before launching; the callback
    // below sees it through this delegate.
    var pickerProvider by pickerProviderState
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { res ->
        val provider = pickerProvider ?: return@rememberLauncherForActivityResult
        // Cleared before the result is checked, so a cancelled or failed pick also leaves no
        // provider behind for the next launch.
        pickerProvider = null
        val accountName = res.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (res.resultCode == Activity.RESULT_OK && !accountName.isNullOrBlank()) {
            login(
                store = store,
                context = context,
                en = en,
                onLoggedIn = onLoggedIn,
                provider = provider,
                account = accountName,
                name = nameFromEmail(accountName),
            )
        }
    }

    // Per-provider manual fields.
    var gName by remember { mutableStateOf("") }
    var gEmail by remember { mutableStateOf("") }
    var fName by remember { mutableStateOf("") }
    var fEmail by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Null means the phone-number step is shown. Once a code is generated, this holds it as text
    // and the WhatsApp tab switches to the code step.
    var otpSent by remember { mutableStateOf<String?>(null) }
    var otpInput by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Starts true, so the Gmail tab opens in account-creation mode until the toggle at its bottom
    // flips it.
    var isRegister by remember { mutableStateOf(true) }

    // Scrolls vertically because the header, guest section and longest tab content are stacked in
    // one column.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(20.dp))
        Image(painterResource(R.drawable.logo_mark), "Logo do DalratixBot", Modifier.size(84.dp))
        Text("DalratixBot", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Seu assistente pessoal de IA", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(8.dp)); BetaBadge()
    }
        Text(
            if (en)
                "Test version: DalratixBot is still in development. Features may change and occasionally something may not work as expected. Your feedback helps improve it."
            else
                "Versão de teste: o DalratixBot ainda está em desenvolvimento. Recursos podem mudar e, ocasionalmente, algo pode não funcionar como esperado. Seu feedback ajuda a melhorar.",
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (en)
                "Log in with the same account you used before and all your saved APIs and settings come back — nothing is lost when you log out. Or continue without an account."
            else
                "Entre com a mesma conta que você já usou e todas as suas APIs e configurações salvas voltam — sair da conta não apaga nada. Ou continue sem login.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Guest mode: continue without an account.
        Spacer(Modifier.height(16.dp))
        // Guest entry does not depend on the selected tab or on any typed field.
        OutlinedButton(
            onClick = { continueWithoutLogin(store, context, en, onLoggedIn) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Default.PersonOutline, null)
            Text(if (en) " Continue without logging in" else " Continuar sem login")
        }
        Text(
            if (en)
                "As a guest, your APIs and settings are still saved on this phone, and they move to your account on your first login."
            else
                "Sem login, suas APIs e configurações também ficam salvas neste celular, e vão para a sua conta no primeiro login.",
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Back button, only when the caller allows leaving this screen.
        if (onCancel != null) {
            // Calls onCancel as given; nothing on this screen is saved or cleared first.
            TextButton(onClick = onCancel, modifier = Modifier.padding(top = 4.dp)) {
                Icon(Icons.Default.ArrowBack, null)
                Text(if (en) " Back" else " Voltar")
            }
        }

        Spacer(Modifier.height(16.dp))
        // selectedTabIndex follows tab, so the indicator moves whenever a handler writes to
        // tabState.
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
            // The positional arguments are selected and onClick. Each click handler is built from
            // tabState, the same state the when block below switches on.
            Tab(tab == 0, SelectGoogleTab(tabState), text = { Text("Google") }, icon = { Image(painterResource(R.drawable.logo_google), null, Modifier.size(20.dp)) })
            Tab(tab == 1, SelectFacebookTab(tabState), text = { Text("Facebook") }, icon = { Image(painterResource(R.drawable.logo_facebook), null, Modifier.size(20.dp)) })
            Tab(tab == 2, SelectWhatsAppTab(tabState), text = { Text("WhatsApp") }, icon = { Image(painterResource(R.drawable.logo_whatsapp), null, Modifier.size(20.dp)) })
            // The Gmail tab reuses the Google logo. Its content is the else branch below, so any
            // index other than 0, 1 or 2 would also show it.
            Tab(tab == 3, SelectGmailTab(tabState), text = { Text("Gmail") }, icon = { Image(painterResource(R.drawable.logo_google), null, Modifier.size(20.dp)) })
        }
        Spacer(Modifier.height(16.dp))

        when (tab) {
            0 -> { // Google
                ProviderHeader(R.drawable.logo_google, "Entrar com o Google")
                // Your real Google accounts on this phone — tap to enter with one of them.
                if (googleAccounts.isNotEmpty()) {
                    // Shown only when the device list has entries. Otherwise the hint below
                    // appears once loading has finished, and before that neither text shows.
                    Text("Contas do Google neste celular — toque para entrar:", Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold)
                    googleAccounts.forEach { acc ->
                        Card(
                            Modifier.fillMaxWidth().padding(top = 8.dp).clickable {
                                // A tap logs in at once with the card's email as the account and a
                                // derived name, with no further confirmation.
                                login(store, context, en, onLoggedIn, "Google", acc, nameFromEmail(acc))
                            },
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                        ) {
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Image(painterResource(R.drawable.logo_google), null, modifier = Modifier.size(24.dp))
                                Spacer(Modifier.width(12.dp))
                                Column { Text(nameFromEmail(acc), fontWeight = FontWeight.SemiBold); Text(acc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                } else if (accountsLoaded) {
                    Text(
                        "Não encontrei contas do Google listadas neste celular. Use o seletor do sistema ou confirme sua conta abaixo.",
                        Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Opens the system chooser limited to type "com.google". The chosen account comes
                // back through pickerLauncher, which logs in with provider "Google".
                Button(
                    onClick = { openAccountPicker(pickerLauncher, context, pickerProviderState, "Google", "com.google") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Image(painterResource(R.drawable.logo_google), null, modifier = Modifier.size(18.dp)); Text(" Entrar com o Google") }
               Spacer(Modifier.height(14.dp))
                Text("Ou confirme manualmente sua conta:", Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold)
                OutlinedTextField(gName, { gName = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Nome da conta Google") })
                FieldGuideText(FieldGuide("Escreva o nome da sua conta Google, como aparece nela. É para identificar seu perfil neste aparelho — não é senha."))
                OutlinedTextField(gEmail, { gEmail = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("E-mail da conta Google") })
                FieldGuideText(FieldGuide("Escreva o e-mail da sua conta Google (ex.: voce@gmail.com). Entrar de novo com o mesmo e-mail neste aparelho traz suas APIs e configurações de volta."))
                Button(
                    onClick = {
                        when {
                            // The only check is that the untrimmed text contains "@". So "a@b"
                            // passes, while "ana.gmail.com" shows a toast and nothing is stored.
                            gEmail.contains("@") -> {
                                // The account is the typed e-mail; the name falls back to the
                                // e-mail's local part when left blank.
                                login(store, context, en, onLoggedIn, "Google", gEmail.trim(), gName.ifBlank { nameFromEmail(gEmail.trim()) })
                            }
                            else -> Toast.makeText(context, "Informe um e-mail válido da conta Google", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                ) { Image(painterResource(R.drawable.logo_google), null, modifier = Modifier.size(18.dp)); Text(" Entrar com a conta Google") }
                Text(
                    "Sem servidor de login configurado neste APK, a conta escolhida cria sua sessão local neste aparelho.",
                    Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
            1 -> { // Facebook
                ProviderHeader(R.drawable.logo_facebook, "Entrar com o Facebook")
                // The real Facebook accounts on this phone (needs the Facebook app + GET_ACCOUNTS).
                // Tap one to enter directly with that account.
                if (facebookAccounts.isNotEmpty()) {
                    Text("Contas do Facebook neste celular — toque para entrar:", Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold)
                    facebookAccounts.forEach { acc ->
                        Card(
                            Modifier.fillMaxWidth().padding(top = 8.dp).clickable {
                                // Same as the Google cards, except that the store receives
                                // "Facebook" as the provider.
                                login(store, context, en, onLoggedIn, "Facebook", acc, nameFromEmail(acc))
                            },
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                        ) {
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Image(painterResource(R.drawable.logo_facebook), null, modifier = Modifier.size(24.dp))
                                Spacer(Modifier.width(12.dp))
                                Column { Text(nameFromEmail(acc), fontWeight = FontWeight.SemiBold); Text(acc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                } else if (accountsLoaded) {
                    Text(
                        "Não encontrei contas do Facebook listadas neste celular (o app do Facebook precisa estar instalado e logado para a conta aparecer). Use o seletor ou confirme abaixo.",
                        Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Same chooser flow as Google, but with account type "com.facebook.authlogin" and
                // provider "Facebook".
                Button(
                    onClick = { openAccountPicker(pickerLauncher, context, pickerProviderState, "Facebook", "com.facebook.authlogin") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Image(painterResource(R.drawable.logo_facebook), null, modifier = Modifier.size(18.dp)); Text(" Entrar com o Facebook") }
               Spacer(Modifier.height(14.dp))
                Text("Ou confirme manualmente sua conta:", Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold)
                OutlinedTextField(fName, { fName = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Nome da conta do Facebook") })
                FieldGuideText(FieldGuide("Escreva o nome da sua conta do Facebook. É para identificar seu perfil neste aparelho — não é senha."))
                OutlinedTextField(fEmail, { fEmail = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("E-mail ou telefone do Facebook") })
                FieldGuideText(FieldGuide("Escreva o e-mail ou telefone da sua conta do Facebook. Entrar de novo com o mesmo dado neste aparelho traz suas configurações de volta."))
                // Accepts text containing "@" or text with at least eight digits anywhere in it.
                // For example, "(11) 9876-5432" has ten digits and passes, while "12345" fails.
                // When the check passes, a blank name is sent as null instead of being derived
                // from the contact, unlike the Google form.
                Button(
                    onClick = {
                        val digits = fEmail.filter { it.isDigit() }
                        val ok = fEmail.contains("@") || digits.length >= 8
                        if (!ok) {
                            Toast.makeText(context, "Informe o e-mail ou telefone da sua conta do Facebook", Toast.LENGTH_SHORT).show()
                            // Leaves only the onClick lambda, so login is never reached after the
                            // toast.
                            return@Button
                        }
                        login(store, context, en, onLoggedIn, "Facebook", fEmail.trim(), fName.ifBlank { null })
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                ) { Image(painterResource(R.drawable.logo_facebook), null, modifier = Modifier.size(18.dp)); Text(" Entrar com a conta Facebook") }
                Text(
                    "Sem servidor de login configurado neste APK, a conta escolhida cria sua sessão local neste aparelho.",
                    Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
            2 -> { // WhatsApp phone-number sign-in with a demo one-time code
                ProviderHeader(R.drawable.logo_whatsapp, "Entrar com o número (WhatsApp)")
                if (otpSent == null) {
                    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Número com DDD") })
                    FieldGuideText(FieldGuide("Escreva seu número com DDD (ex.: 11 99999-9999). Um código de verificação de 6 dígitos será pedido na tela seguinte."))
                    // Needs at least ten digits after everything else is stripped: "11 99999-9999"
                    // has eleven and passes, while "9999-9999" has eight and is rejected. On
                    // success, the code is drawn from 100000 up to but excluding 999999, so it
                    // always has six digits, and setting otpSent switches the tab to the code
                    // step.
                    Button(
                        onClick = {
                            val digits = phone.filter { it.isDigit() }
                            if (digits.length < 10) {
                                Toast.makeText(context, "Informe um número válido com DDD", Toast.LENGTH_SHORT).show()
                                return@Button
                            }
                            // No SMS backend is configured, so the code is shown on screen;
                            // login still requires entering it.
                            otpSent = SecureRandom().asKotlinRandom().nextInt(100000, 999999).toString()
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    ) { Text("Enviar código de verificação") }
                    Text(
                        "A verificação é obrigatória: você só entra após validar o código enviado ao número.",
                        Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Shows the number exactly as typed, separators included.
                    Text("Código de verificação enviado para ${phone}", fontWeight = FontWeight.SemiBold)
                    // This card is the only place the generated code is shown to the user.
                    Card(
                        Modifier.fillMaxWidth().padding(top = 10.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    ) { Text("Código de demonstração (sem servidor configurado): $otpSent", Modifier.padding(12.dp)) }
                    OutlinedTextField(otpInput, { otpInput = it }, Modifier.fillMaxWidth().padding(top = 10.dp), label = { Text("Código de verificação") })
                    FieldGuideText(FieldGuide("Digite aqui o código de 6 dígitos da verificação, sem espaços, e toque em verificar."))
                    // Compares the trimmed input with the stored code as strings, so " 123456 "
                    // matches "123456" but "123 456" does not. A wrong code only shows a toast and
                    // keeps the same code for another try.
                    Button(
                        onClick = {
                            if (otpInput.trim() == otpSent) {
                                // The account is the trimmed phone as typed, separators included,
                                // and no name is passed, so the store receives null for it.
                                login(store, context, en, onLoggedIn, "Telefone", phone.trim())
                            } else {
                                Toast.makeText(context, "Código incorreto. Tente novamente.", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    ) { Text("Verificar código e entrar") }
                    // Clearing otpSent returns to the number step while keeping the typed phone; a
                    // fresh code is generated on the next send.
                    TextButton(onClick = { otpSent = null; otpInput = "" }) { Text("Trocar número") }
                }
            }
            else -> { // Gmail and password
                // The title follows isRegister, as does the main button's label below.
                ProviderHeader(
                    R.drawable.logo_google,
                    if (isRegister) "Cadastrar com Gmail e senha" else "Entrar com Gmail e senha",
                )
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Gmail") })
                FieldGuideText(FieldGuide("Escreva seu Gmail (ex.: voce@gmail.com). Ele identifica sua conta/perfil neste aparelho; entrar de novo com o mesmo Gmail traz suas APIs e configurações de volta."))
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("Senha") },
                    visualTransformation = PasswordVisualTransformation())
                FieldGuideText(FieldGuide("Crie/informe a senha desta conta no DalratixBot (não precisa ser a senha do seu Gmail — nunca compartilhe). Guarde bem: é ela que protege seu perfil neste aparelho."))
                Button(
                    onClick = {
                        when {
                            // Checks run top to bottom and the first match wins. The email must
                            // contain both "@" and ".", so "ana@gmail" fails for lack of a dot.
                            // The untrimmed text is checked, but the trimmed text is what gets
                            // stored.
                            !email.contains("@") || !email.contains(".") -> Toast.makeText(context, "Informe um Gmail válido", Toast.LENGTH_SHORT).show()
                            // Length counts the raw password, so spaces count toward the six
                            // characters; "12345" has five and is rejected.
                            password.length < 6 -> Toast.makeText(context, "A senha precisa de pelo menos 6 caracteres", Toast.LENGTH_SHORT).show()
                            isRegister -> {
                                // In register mode, an email that already has a password user only
                                // gets a toast; nothing is registered and no login happens.
                                if (store.passwordUserExists(email.trim())) {
                                    Toast.makeText(context, "Conta já existe — use Entrar", Toast.LENGTH_SHORT).show()
                                } else {
                                    store.registerPasswordUser(email.trim(), password)
                                    login(store, context, en, onLoggedIn, "Gmail e senha", email.trim(), nameFromEmail(email.trim()))
                                }
                            }
                            // Reached only in login mode. A returning user with matching
                            // credentials logs in without a name, so the store receives null for
                            // it.
                            store.checkPasswordUser(email.trim(), password) ->
                                login(store, context, en, onLoggedIn, "Gmail e senha", email.trim())
                            else -> Toast.makeText(context, "Gmail ou senha incorretos", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                ) { Image(painterResource(R.drawable.logo_google), null, modifier = Modifier.size(18.dp)); Text(if (isRegister) " Criar conta com Gmail" else " Entrar com Gmail") }
                // Flipping the mode keeps the typed email and password, and it changes only which
                // branch the button above takes.
                TextButton(onClick = { isRegister = !isRegister }) { Text(if (isRegister) "Já tenho conta — entrar" else "Não tenho conta — cadastrar") }
                Text("A senha fica guardada apenas como hash SHA-256 neste aparelho.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * File-level state outlives any single composition, so these values persist while the process
 * lives rather than resetting each time the screen is shown.
 */
private var tab by mutableStateOf(0)
private var googleAccounts by mutableStateOf(listOf<String>())
private var facebookAccounts by mutableStateOf(listOf<String>())
private var accountsLoaded by mutableStateOf(false)

/**
 * Shared end point of every account sign-in on this screen. name defaults to null when a caller
 * has none to give.
 */
private fun login(store: AppStore, context: Context, en: Boolean, onLoggedIn: () -> Unit, provider: String, account: String, name: String? = null) {
    // A true result means an existing account's data was restored, which selects the welcome-back
    // message over the first-time one.
    val restored = store.loginToAccount(provider, account, name)
    // Picks one of four messages, by restored first and language second. For example, a first
    // login with en false shows "Bem-vindo ao DalratixBot!", and a restored one with en true shows
    // the English welcome-back text.
    android.widget.Toast.makeText(context, when {
        restored && en -> "Welcome back! Your APIs and settings were restored."
        restored -> "Bem-vindo de volta! Suas APIs e configurações foram restauradas."
        en -> "Welcome to DalratixBot!"
        else -> "Bem-vindo ao DalratixBot!"
    }, android.widget.Toast.LENGTH_LONG).show()
    // Called whether or not data was restored, only after the toast is queued.
    onLoggedIn()
}

/**
 * Guest counterpart of login: it tells the store to continue as guest, then always shows the same
 * toast and calls onLoggedIn, so the caller moves on just as after a login.
 */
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
private fun openAccountPicker(pickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, ctx: Context, pickerProvider: MutableState<String?>, provider: String, type: String) {
    // Set before launching so the result handler can tell which provider the chosen account
    // belongs to. Every failure path below clears it, so no stale provider is left for a later
    // result.
    pickerProvider.value = provider
    // Only the third argument, the list of allowed account types, is filled. The other nulls leave
    // the chooser with no preselected account and no explicit account list.
    val intent = AccountManager.newChooseAccountIntent(null, null, arrayOf(type), null, null, null, null)
    // A null intent skips the launch and goes straight to the "no account" toast in the else
    // branch.
    if (intent != null) {
        // launch can throw, for example when no activity handles the intent. The catch then clears
        // the provider and reports that the chooser is unavailable.
        try { pickerLauncher.launch(intent) }
        catch (e: Exception) {
            pickerProvider.value = null
            android.widget.Toast.makeText(ctx, "Seletor de contas indisponível neste celular", android.widget.Toast.LENGTH_SHORT).show()
        }
    } else {
        pickerProvider.value = null
        // Names the provider in the message, e.g. "Nenhuma conta Google encontrada neste celular".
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
    // Draws the heading at the top of each tab: a 30 dp image from the given drawable resource id
    // beside a bold title.
    Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(logo), null, Modifier.size(30.dp))
        Spacer(Modifier.width(10.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}
