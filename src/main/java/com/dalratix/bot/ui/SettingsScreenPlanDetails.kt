/*
 * Renders a scrollable panel where the user picks one of two Plus plans and then sees how to pay
 * for it by Pix. All state lives in MutableState objects owned by the caller: tapping a card
 * writes the plan index and clears confirmation, and the confirm button sets confirmation, which
 * reveals the payment section. That section shows a Pix key and the device code from AppStore,
 * each with a copy button. Its last button fills the support preset text, bumps the preset key and
 * sets showPlansState to false, handing control back to the caller.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalratix.bot.data.AppStore

/**
 * The plan name and price shown in the confirm button and payment text come from planName and
 * planPrice, not from the card list below, so the caller must keep them in step with
 * selectedPlanState.
 */
@Composable
internal fun SettingsScreenPlanDetails(
    planName: String,
    planPrice: String,
    store: AppStore,
    selectedPlanState: MutableState<Int>,
    planConfirmedState: MutableState<Boolean>,
    clipboard: ClipboardManager,
    context: Context,
    supportPresetTextState: MutableState<String>,
    supportPresetKeyState: MutableState<Int>,
    showPlansState: MutableState<Boolean>,
) {
    // ─── Assinatura premium ───
    Column(
        modifier = androidx.compose.ui.Modifier
            .verticalScroll(rememberScrollState()),
    ) {
        // Intro text stating that server chat is open to everyone and that Plus adds premium voice
        // with a monthly limit.
        Text(
            "A conversa no servidor já é liberada para todos, sem limite de mensagens do DalratixBot. Os planos Plus incluem a voz premium (ElevenLabs/Cartesia) na conversa por voz, com limite mensal de voz, e apoiam o desenvolvimento.",
        )
        Text(
            "Escolha o plano que você quer assinar:",
            fontWeight = FontWeight.Bold,
            modifier = androidx.compose.ui.Modifier.padding(top = 12.dp),
        )
        // Each Triple is (index, title, price); the index is what gets stored in
        // selectedPlanState, so the first card matches 0 and the second matches 1.
        listOf(
            Triple(0, "DalratixBot Plus", "R\$ 14,90/mês"),
            Triple(1, "DalratixBot Plus maior", "R\$ 49,90/mês"),
        ).forEach { (index, title, price) ->
            val selected = selectedPlanState.value == index
            Card(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .clickable(onClick = remember(index) {
                        {
                            selectedPlanState.value = index
                            // Changing plans clears confirmation, which hides the payment section
                            // until the user confirms the new choice.
                            planConfirmedState.value = false
                        }
                    }),
                colors = CardDefaults.cardColors(
                    containerColor = if (selected)
                        MaterialTheme.colorScheme.primaryContainer
                    else
                        MaterialTheme.colorScheme.surfaceVariant,
                ),
                border = if (selected)
                    androidx.compose.foundation.BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                else null,
            ) {
                Column(modifier = androidx.compose.ui.Modifier.padding(12.dp)) {
                    Text(title, fontWeight = FontWeight.Bold)
                    Text(price,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Confirming only sets the flag; pressing it again while already confirmed changes
        // nothing.
        Button(
            onClick = remember { { planConfirmedState.value = true } },
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
        ) {
            Text("Quero assinar o $planName (Pix $planPrice)")
        }

        // Só depois de confirmar o plano aparecem os dados de pagamento
        if (planConfirmedState.value) {
            Text(
                "Como assinar o $planName",
                fontWeight = FontWeight.Bold,
                modifier = androidx.compose.ui.Modifier.padding(top = 16.dp),
            )
            Text(
                "Pagamento via Pix no valor de $planPrice. A ativação da voz premium é manual, após a conferência do comprovante — sem ativação automática.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = androidx.compose.ui.Modifier.padding(top = 4.dp),
            )
            Text(
                "Chave Pix:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = androidx.compose.ui.Modifier.padding(top = 12.dp),
            )
            Text(
                "00000000-0000-4000-8000-000000000000",
                fontWeight = FontWeight.Bold,
                modifier = androidx.compose.ui.Modifier.padding(top = 2.dp),
            )
            // Copies the same key text shown above to the clipboard and confirms with a short
            // toast.
            Button(
                onClick = {
                    clipboard.setText(AnnotatedString("00000000-0000-4000-8000-000000000000"))
                    Toast.makeText(context, "Chave Pix copiada", Toast.LENGTH_SHORT).show()
                },
                modifier = androidx.compose.ui.Modifier.padding(top = 10.dp),
            ) { Text("Copiar chave Pix") }
            // removeSuffix drops the monthly unit for the one-off payment step, for example "R$
            // 14,90/mês" becomes "R$ 14,90"; a price without that suffix is shown unchanged.
            Text(
                "1. Pague ${planPrice.removeSuffix("/mês")} no app do seu banco usando a chave acima.\n" +
                    "2. Envie o comprovante pelo botão abaixo (Pedir ajuda/feedback), informando o plano escolhido e o código deste aparelho.\n" +
                    "3. A voz premium é ativada manualmente após a conferência. A conversa continua liberada para todos, com ou sem plano.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = androidx.compose.ui.Modifier.padding(top = 12.dp),
            )
            Text(
                "Código deste aparelho:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = androidx.compose.ui.Modifier.padding(top = 12.dp),
            )
            // getDeviceId is read here, in the copy button and in the support message, so all
            // three show the code as the store returns it at that moment.
            Text(
                store.getDeviceId(),
                fontWeight = FontWeight.Bold,
                modifier = androidx.compose.ui.Modifier.padding(top = 2.dp),
            )
            OutlinedButton(
                onClick = {
                    clipboard.setText(AnnotatedString(store.getDeviceId()))
                    Toast.makeText(context, "Código copiado", Toast.LENGTH_SHORT).show()
                },
                modifier = androidx.compose.ui.Modifier.padding(top = 8.dp),
            ) { Text("Copiar código do aparelho") }
            // Hands off to the support flow: the preset message carries the plan, price and device
            // code, and the key is incremented, for example from 0 to 1, so it changes even when
            // the same text is sent twice.
            Button(
                onClick = {
                    supportPresetTextState.value = "Quero assinar o $planName (Pix $planPrice, DalratixBot Store). Código deste aparelho: ${store.getDeviceId()}. Segue o comprovante, por favor ativem a voz premium depois da conferência."
                    supportPresetKeyState.value += 1
                    showPlansState.value = false
                },
                modifier = androidx.compose.ui.Modifier.padding(top = 10.dp),
            ) {
                Text("Enviar comprovante / pedir ajuda")
            }
            if ("".isNotBlank()) {
                OutlinedButton(
                    onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("")))
                    },
                    modifier = androidx.compose.ui.Modifier.padding(top = 10.dp),
                ) { Text("Pagar pelo link") }
            }
        }
    }
}
