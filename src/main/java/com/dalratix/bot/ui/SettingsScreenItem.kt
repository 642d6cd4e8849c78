/*
 * Renders the whole settings page as the content of one lazy-list item. It covers the account or
 * guest status, the sync buttons, the display name, the language, Gmail by OAuth or by app
 * password, the calendar, the weather, Instagram, YouTube, the usage mode with its plan dialog,
 * and the reasoning engine fields. Every value the screen edits or shows comes in from the caller
 * as a MutableState; text fields write those states on each keystroke. Each button builds a fresh
 * action object with the states and the store it needs and calls it at once, so results reach the
 * screen only by the action writing one of those same states. The only state created here is the
 * remembered dropdown flag.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.google.android.gms.common.api.Scope
import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.data.LanguageOption
import com.dalratix.bot.domain.DateTimeTools
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything that invoke draws or hands to actions: shared states, callbacks, the store, a
 * coroutine scope and activity-result launchers. The launchers come from the caller's composition,
 * so the results of the permission and consent flows are handled by the callbacks registered with
 * them, not by this class.
 */
internal class SettingsScreenItem(
    private val strings: AppStrings,
    private val languageTag: String,
    private val store: AppStore,
    private val onSwitchAccount: () -> Unit,
    private val modelState: MutableState<String>,
    private val apiKeyState: MutableState<String>,
    private val onLogout: () -> Unit,
    private val scope: CoroutineScope,
    private val syncMsgState: MutableState<String>,
    private val displayNameState: MutableState<String>,
    private val context: Context,
    private val showLanguagePickerState: MutableState<Boolean>,
    private val languageOptions: List<LanguageOption>,
    private val currentLanguage: LanguageOption?,
    private val gmailStatusState: MutableState<String>,
    private val gmailScopes: List<Scope>,
    private val gmailAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val gmailEmailState: MutableState<String>,
    private val clipboard: ClipboardManager,
    private val gmailImapEmailState: MutableState<String>,
    private val gmailAppPasswordState: MutableState<String>,
    private val calendarStatusState: MutableState<String>,
    private val calendarPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val weatherStatusState: MutableState<String>,
    private val locationPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val locationEnabledState: MutableState<Boolean>,
    private val instagramStatusState: MutableState<String>,
    private val instagramTokenInputState: MutableState<String>,
    private val youtubeStatusState: MutableState<String>,
    private val youtubeScopes: List<Scope>,
    private val youtubeAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val usageModeState: MutableState<String>,
    private val showPlansState: MutableState<Boolean>,
    private val selectedPlanState: MutableState<Int>,
    private val planConfirmedState: MutableState<Boolean>,
    private val supportPresetTextState: MutableState<String>,
    private val supportPresetKeyState: MutableState<Int>,
    private val providerState: MutableState<String>,
    private val showKeysState: MutableState<Boolean>,
    private val confirmShowKeysState: MutableState<Boolean>
) {

    // Being an operator invoke, an instance is called like a composable function from inside a
    // lazy-list item. All sections are emitted in a fixed order into that single item. Any state
    // read anywhere in the body, such as syncMsgState or showPlansState, therefore recomposes this
    // one item when it changes.
    @Composable
    operator fun invoke(item: LazyItemScope) {

        // The heading comes from the localized strings; several headings further down are fixed
        // Portuguese literals instead.
        SectionTitle(strings.account)
        // en is true only when the speech tag for languageTag starts with "en", for example
        // "en-US". Every other tag picks the Portuguese branch of the bilingual texts. The flag
        // only affects the account, backup and label texts that take it; the later sections ignore
        // it.
        val en = AppLanguages.speechTag(languageTag).startsWith("en")

        // A guest session gets the explanation plus a single switch button; a logged-in session
        // gets the method line plus switch and logout buttons.
        if (store.isGuest()) {

            Text(
                text = if (en)
                    "You are using DalratixBot without logging in (guest)."
                else
                    "Você está usando o DalratixBot sem login (convidado).",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(Modifier.height(6.dp))

            Text(
                text = if (en)
                    "Your APIs and settings are saved on this phone in the guest profile. When you log in for the first time, they move to your account — nothing is lost."
                else
                    "Suas APIs e configurações ficam salvas neste celular no perfil convidado. Ao fazer login pela primeira vez, elas vão para a sua conta — nada se perde.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // The guest button calls the same onSwitchAccount callback as the logged-in switch
            // button; only the label, chosen by en, differs.
            Button(onClick = onSwitchAccount, modifier = Modifier.padding(top = 8.dp)) { SettingsScreenGuestSwitch(en) }

        } else {

            // A blank method is shown as "—", but the identifier is used as it is. For example, a
            // blank method with identifier "a@b" reads "Logged in via —: a@b".
            val method = store.sessionMethod
            Text(
                text = (if (en) "Logged in via " else "Logado via ") +
                        (method.ifBlank { "—" }) + ": " + store.sessionIdentifier,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(Modifier.height(6.dp))

            Text(
                text = if (en)
                    "All your APIs and settings are saved to this account on this phone. Logging out deletes nothing: log back in with the same account and everything returns. Switching to another account never mixes or overwrites this account's keys."
                else
                    "Todas as suas APIs e configurações ficam salvas nesta conta, neste celular. Sair não apaga nada: ao entrar de novo com a mesma conta, tudo volta. Trocar para outra conta nunca mistura nem sobrescreve as chaves desta conta.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // Switch and logout are separate callbacks from the caller; this block only places
            // them side by side.
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(onClick = onSwitchAccount) { SettingsScreenSwitchLabel(en) }
                OutlinedButton(onClick = onLogout) { SettingsScreenLogoutLabel(en) }
            }
        }

        // ── Backup e migração entre aparelhos ──
        Text(
            text = if (en)
                "Note: without a sync server, profiles live on this phone. To move to another phone without losing anything, export the password-encrypted backup in Security & privacy below and import it there — everything comes back filled in."
            else
                "Obs.: sem um servidor de sincronização, os perfis ficam neste celular. Para levar tudo a outro celular sem perder nada, exporte o backup cifrado com senha em Segurança e privacidade (abaixo) e importe lá — tudo volta já preenchido.",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // Ações de sincronização.
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A new SyncPullAction or SyncPushAction is built and run on every click. Each
            // receives syncMsgState so it can report its outcome in the text shown just below.
            Button(onClick = { SyncPullAction(scope, store, syncMsgState)() }) { SettingsScreenSyncLabel() }
            OutlinedButton(onClick = { SyncPushAction(scope, store, syncMsgState)() }) { SettingsScreenExportLabel() }
        }

        // The message line exists only while syncMsgState is non-blank. Setting it to an empty or
        // whitespace-only string removes the line rather than showing an empty row.
        if (syncMsgState.value.isNotBlank()) {
            Text(
                text = syncMsgState.value,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }

        // ── Nome ──────────────────────────────────────────────────────────
        SectionTitle(strings.displayName)

        // Edits change only displayNameState; nothing is persisted until the Save button below
        // runs SaveDisplayNameAction, which reads the state at click time.
        OutlinedTextField(
            value = displayNameState.value,
            onValueChange = { displayNameState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { SettingsScreenNameFieldLabel() }
        )
        // Help text under the field, taken from FieldGuides like the other fields on this page.
        FieldGuideText(FieldGuides.displayName)

        Button(
            onClick = { SaveDisplayNameAction(store, context, displayNameState)() },
            modifier = Modifier.padding(top = 6.dp)
        ) { SettingsScreenSaveLabel() }

        // ── Idioma ────────────────────────────────────────────────────────
        SectionTitle(strings.language)
        // Subtitle from the localized strings.
        Text(
            text = strings.languageSub,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // Tapping the card does not open a picker itself. It only sets showLanguagePickerState to
        // true for whatever observes that state, and the card body just shows the current choice.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clickable { showLanguagePickerState.value = true },
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) { SettingsScreenLanguageCard(languageOptions, strings, currentLanguage, languageTag) }

        // ── Gmail, Calendário, Horário e Clima ────────────────────────────
        SectionTitle("Gmail, Calendário, Horário e Clima")
        // From here on, the headings and help texts are fixed Portuguese strings and do not follow
        // en. The time text has its "**" markers removed and its line breaks joined with " • ".
        // For example, "**Mon**\n10:00" becomes "Mon • 10:00" on one line.
        Text(
            text = "Horário atual: " + DateTimeTools.nowText(store)
                .replace("**", "")
                .replace("\n", " • "),
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(10.dp))
        // Gmail has two routes below: OAuth through the Google consent flow, and IMAP with an app
        // password. Both report into gmailStatusState.
        Text(text = "Gmail", fontWeight = FontWeight.SemiBold)
        // Shows whatever the Gmail actions last wrote; an empty status renders as an empty text.
        Text(
            text = gmailStatusState.value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Guide text for the OAuth route.
        FieldGuideText(FieldGuides.gmailOAuth)

        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // GmailAuthAction gets the scopes and the launcher to start consent, plus the store,
            // the scope and gmailEmailState. The account email shown by the disconnect check below
            // can therefore be set along this path.
            Button(onClick = { GmailAuthAction(context, gmailScopes, gmailStatusState, gmailAuthLauncher, store, scope, gmailEmailState)() }) { SettingsScreenGmailLabel() }
            // The check is a direct call with the scope, the status state and the store, rather
            // than an action object that is built and then invoked.
            OutlinedButton(onClick = { SettingsScreenGmailCheck(scope, gmailStatusState, store) }) { SettingsScreenGmailCheckLabel() }
        }

        // The remove button is shown only while gmailEmailState is non-blank. If the disconnect
        // action blanks that state, the button disappears on the next recomposition.
        if (gmailEmailState.value.isNotBlank()) {
            OutlinedButton(
                onClick = { GmailDisconnectAction(gmailScopes, context, store, gmailEmailState, gmailStatusState)() },
                modifier = Modifier.padding(top = 6.dp)
            ) { SettingsScreenGmailRemoveLabel() }
        }

        // Static setup instructions for the OAuth route; the copy button below puts the
        // fingerprint on the clipboard.
        Text(
            text = "Para o Google liberar o acesso, seu projeto no Google Cloud precisa ter a Gmail API ativada, tela de consentimento OAuth configurada, seu e-mail como usuário de teste e um cliente OAuth do tipo Android com:\nPacote: com.dalratix.bot\nSHA-1: 9B:05:EF:16:C7:70:02:44:3B:BA:27:88:71:2A:54:93:2E:21:39:50",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // CopySha1Action uses the Compose clipboard and the context; nothing on screen changes
        // when it runs.
        OutlinedButton(
            onClick = { CopySha1Action(clipboard, context)() },
            modifier = Modifier.padding(top = 6.dp)
        ) { SettingsScreenCopyLabel() }

        // Start of the IMAP alternative, which uses its own email and password fields separate
        // from the OAuth account.
        Spacer(Modifier.height(14.dp))
        Text(text = "Gmail sem Google Cloud (senha de app)", fontWeight = FontWeight.SemiBold)
        Text(
            text = "Alternativa mais simples: ative a verificação em 2 etapas na sua Conta Google, crie uma senha de app de 16 dígitos para o DalratixBot, ative o IMAP no Gmail e cole a senha aqui. Não use sua senha normal. A senha de app fica criptografada neste aparelho.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The IMAP email is kept in its own state, apart from gmailEmailState, which the
        // disconnect button checks.
        OutlinedTextField(
            value = gmailImapEmailState.value,
            onValueChange = { gmailImapEmailState.value = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { SettingsScreenImapEmailFieldLabel() },
            singleLine = true
        )
        FieldGuideText(FieldGuides.gmailEmail)
        // Masking only changes how the text is drawn. gmailAppPasswordState holds the typed
        // characters as entered until GmailConnectAction reads them.
        OutlinedTextField(
            value = gmailAppPasswordState.value,
            onValueChange = { gmailAppPasswordState.value = it },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            label = { SettingsScreenAppPasswordFieldLabel() },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        // Guide text for the app password field.
        FieldGuideText(FieldGuides.gmailAppPassword)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The connect action reads both input states at click time and is given
            // gmailStatusState and gmailEmailState. It is the IMAP path's way to report progress
            // and the connected address.
            Button(onClick = { GmailConnectAction(scope, gmailImapEmailState, gmailAppPasswordState, gmailStatusState, store, gmailEmailState)() }) { SettingsScreenImapLabel() }
            // Only opens an external page with the context; it reads or writes no state.
            OutlinedButton(onClick = { OpenAppPasswordPage(context)() }) { SettingsScreenImapHelpLabel() }
        }

        Spacer(Modifier.height(14.dp))
        // Calendar section: a permission request and a query, both tied to calendarStatusState.
        Text(text = "Calendário", fontWeight = FontWeight.SemiBold)
        // Calendar status as last written by the query action or by the caller's permission
        // handling.
        Text(
            text = calendarStatusState.value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only launches the permission request. The granted or denied map goes to the callback
            // registered with calendarPermLauncher, not to code here.
            Button(onClick = { RequestCalendarPermissions(calendarPermLauncher)() }) { SettingsScreenCalendarLabel() }
            // Reads the calendar through the store and context inside the scope and writes the
            // outcome to calendarStatusState.
            OutlinedButton(onClick = { CalendarQueryAction(scope, calendarStatusState, context, store)() }) { SettingsScreenCalendarCheckLabel() }
        }

        Spacer(Modifier.height(14.dp))
        // Weather section, driven by location permission.
        Text(text = "Clima atual", fontWeight = FontWeight.SemiBold)
        // The weather status also has its "**" markers removed before display, as with the time
        // text.
        Text(
            text = weatherStatusState.value.replace("**", ""),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // A Row holding a single button, laid out like the other button rows.
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The click receives both the permission launcher and the states for location enabled
            // and weather status. It can therefore start the permission flow or go straight to
            // updating weatherStatusState, depending on what it finds.
            Button(onClick = { LocationPermissionClick(store, context, locationPermLauncher, scope, locationEnabledState, weatherStatusState)() }) { SettingsScreenLocationLabel() }
        }

        // Static examples of chat requests; nothing here is wired to those features.
        Text(
            text = "No chat, você pode pedir: \"que horas são?\", \"clima agora\", \"clima em São Paulo\", \"minha agenda de hoje\", \"agende dentista amanhã às 15h\", \"mostre meus e-mails não lidos\" e \"responda o primeiro e-mail dizendo que confirmo\".",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // Instagram uses a pasted token; YouTube uses the same Google consent pattern as Gmail.
        SectionTitle("Instagram e YouTube")
        Text(text = "Instagram", fontWeight = FontWeight.SemiBold)
        Text(
            text = "Acesso oficial é só para conta profissional (Comercial ou Criador de conteúdo). Gere o token no seu app da Meta (developers.facebook.com > seu app > Instagram > API setup with Instagram business login > Generate token) e cole aqui. O token fica criptografado neste aparelho.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Status written by the Instagram connect and disconnect actions.
        Text(
            text = instagramStatusState.value,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodySmall
        )
        // Masked token input; like the app password, it stays in instagramTokenInputState as typed
        // until connect reads it.
        OutlinedTextField(
            value = instagramTokenInputState.value,
            onValueChange = { instagramTokenInputState.value = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { SettingsScreenInstagramTokenFieldLabel() },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        FieldGuideText(FieldGuides.instagramToken)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Connect reads the token input state and reports through instagramStatusState inside
            // the scope.
            Button(onClick = { InstagramConnectClick(store, scope, instagramTokenInputState, instagramStatusState)() }) { SettingsScreenInstagramLabel() }
            // Disconnect gets only the store and the status state, so it does not clear the text
            // in the token field.
            OutlinedButton(onClick = { InstagramDisconnectClick(store, instagramStatusState)() }) { SettingsScreenInstagramClearLabel() }
        }

        Spacer(Modifier.height(14.dp))
        Text(text = "YouTube", fontWeight = FontWeight.SemiBold)
        Text(
            text = "Autorize com a conta Google do seu canal. Usa o mesmo projeto do Google Cloud da seção do Gmail — ative também a YouTube Data API v3 nele.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Status written by the YouTube actions and possibly by the caller's launcher callback.
        Text(
            text = youtubeStatusState.value,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodySmall
        )
        FieldGuideText(FieldGuides.youtube)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Same shape as the Gmail consent button, but with the YouTube scopes and launcher and
            // no email state.
            Button(onClick = { YoutubeConnectClick(context, youtubeScopes, youtubeStatusState, youtubeAuthLauncher, store, scope)() }) { SettingsScreenYoutubeLabel() }
            // Clears through the store and reports in youtubeStatusState; no scope is passed, so
            // it runs on the click.
            OutlinedButton(onClick = { YoutubeDisconnectClick(store, youtubeStatusState)() }) { SettingsScreenYoutubeClearLabel() }
        }

        Text(
            text = "No chat, pergunte: \"como está meu Instagram?\", \"meus posts do Instagram\", \"como está meu canal no YouTube?\" ou \"engajamento dos meus vídeos no YouTube\".",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // ── Como você quer usar ───────────────────────────────────────────
        SectionTitle("Como você quer usar")
        // Mode section: the usage card chooses the mode, and the keys card below depends on that
        // choice.
        Text(
            text = "Escolha a forma que combina com você. Dá para trocar quando quiser — suas chaves salvas não são apagadas.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // The usage card gets showPlansState and is the only place shown here that can receive it
        // besides the dialog. Setting it to true opens the plan dialog below.
        Card(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) { SettingsScreenUsageCard(usageModeState, store, context, showPlansState) }

        // The keys card reads the same usageModeState, so changing the mode in the first card
        // recomposes this one.
        Card(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) { SettingsScreenKeysCard(usageModeState, store, context) }

        // ── Confirmação + texto de suporte (planos) ───────────────────────
        if (showPlansState.value) {
            // Only two plans are told apart: index 0 gives the first name and price, and any other
            // value, including 1 or a negative number, gives the second.
            val planName =
                if (selectedPlanState.value == 0) "DalratixBot Plus" else "DalratixBot Plus maior"
            val planPrice =
                if (selectedPlanState.value == 0) "R$ 14,90/mês" else "R$ 49,90/mês"

            // Dismissing by tapping outside or going back sets showPlansState to false, which
            // removes the dialog. The details body receives the selection, the confirmation flag
            // and the support preset states, so its choices persist while the dialog is closed.
            AlertDialog(
                onDismissRequest = { showPlansState.value = false },
                confirmButton = {
                    SettingsScreenPlansClose(showPlansState)
                },
                title = { SettingsScreenPlansTitle() },
                text = {
                    SettingsScreenPlanDetails(planName, planPrice, store, selectedPlanState, planConfirmedState, clipboard, context, supportPresetTextState, supportPresetKeyState, showPlansState)
                }
            )
        }

        // ── Motor de raciocínio (provider/modelo/chave) ───────────────────
        SectionTitle(strings.reasoning)
        // The engine fields are always shown; the text only says they apply in the own-keys mode.
        Text(
            text = "No modo com suas chaves, escolha o motor de raciocínio e informe sua chave de API.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // The flag is remembered for as long as this item stays composed. If the lazy list
        // disposes the item after it scrolls away, the menu comes back closed.
        var expanded by remember { mutableStateOf(false) }

        // The menu content gets a setter lambda so that picking a provider can close the menu and
        // update providerState.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = it }
        ) { SettingsScreenProviderMenu(providerState, expanded, { expanded = it }, store) }
        FieldGuideText(FieldGuides.provider)

        // The model name is free text; nothing here checks it against the provider.
        OutlinedTextField(
            value = modelState.value,
            onValueChange = { modelState.value = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { SettingsScreenModelFieldLabel() }
        )
        FieldGuideText(FieldGuides.model)

        // Whether the key is shown is driven by showKeysState. The trailing toggle also gets
        // confirmShowKeysState, so revealing can pass through a confirmation step instead of
        // flipping at once.
        OutlinedTextField(
            value = apiKeyState.value,
            onValueChange = { apiKeyState.value = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { SettingsScreenApiKeyFieldLabel(providerState) },
            trailingIcon = { ShowKeysToggleButton(showKeysState, confirmShowKeysState)() },
            visualTransformation = if (showKeysState.value) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true
        )
        // The guide depends on the current provider value, so choosing another provider changes
        // this help text on the next recomposition.
        FieldGuideText(FieldGuides.llm(providerState.value))

        // SaveEngineAction reads the provider, model and key states at click time. Edits made in
        // the three fields are not stored until this button is pressed.
        Button(
            onClick = { SaveEngineAction(store, context, providerState, modelState, apiKeyState)() },
            modifier = Modifier.padding(top = 6.dp)
        ) { SettingsScreenSaveKeysLabel() }
    }
}
