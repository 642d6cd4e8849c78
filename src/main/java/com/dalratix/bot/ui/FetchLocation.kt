/*
 * Click handler that fills the location text with the last known GPS or network position, or with
 * an explanation when none is available. It reads the enabled flag first and stops with a short
 * toast if location is off.
 */
package com.dalratix.bot.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

@Suppress("unused")
@SuppressLint("MissingPermission")
private class FetchLocation(
    private val context: Context,
    private val locationEnabled: MutableState<Boolean>,
    private val locationText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (!SettingsStateAccess.locationEnabledState(locationEnabled)) {
            Toast.makeText(context, "Ative a localização acima primeiro", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val lm = context.getSystemService(LocationManager::class.java)
            val providers = listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
            )
            var loc: Location? = null
            // Only the fine-location permission is checked, so with just coarse granted, loc stays
            // null and the fallback message is shown.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // First provider with a last known fix wins
                for (p in providers) {
                    loc = lm!!.getLastKnownLocation(p) ?: loc
                    if (loc != null) break
                }
            }
            // Coordinates use five decimals in the default locale, so latitude -23.550520 shows as
            // -23.55052, with a comma separator in locales that use one.
            SettingsStateAccess.setLocationTextState(
              locationText,
              if (loc != null) {
                "Localização atual: lat ${"%.5f".format(loc.latitude)}, lon ${"%.5f".format(loc.longitude)}"
              } else {
                "Não foi possível obter a localização agora (sem sinal/permissão). Conceda a permissão e tente de novo."
              },
            )
        } catch (e: Exception) {
            // Any exception from the lookup is shown as error text with its message instead of
            // propagating from the click.
            SettingsStateAccess.setLocationTextState(locationText, "Erro ao obter localização: ${e.message}")
        }
    }
}
