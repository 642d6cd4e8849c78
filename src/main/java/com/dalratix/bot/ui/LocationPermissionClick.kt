/*
 * Turns location on and then either asks for permission or fetches the weather. The enabled flag
 * is set in both the store and the UI state first. If neither fine nor coarse location is granted,
 * the permission launcher is started; otherwise a coroutine fetches the current weather text and
 * shows it, or the error message, in the weather status.
 */
package com.dalratix.bot.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.domain.WeatherRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
internal class LocationPermissionClick(
    private val store: AppStore,
    private val context: Context,
    private val locationPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val locationEnabled: MutableState<Boolean>,
    private val weatherStatus: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The flag is saved before the permission check, so it stays on even if the user later
        // denies the request.
        store.locationEnabled = true
        locationEnabled.value = true
        val hasFine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either permission alone is enough to query the weather; the prompt is shown only when
        // both are missing.
        if (!hasFine && !hasCoarse) {
            locationPermLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            weatherStatus.value = "Consultando clima..."
            scope.launch {
                val result = try {
                    WeatherRepository.currentWeatherText(context, store, null)
                } catch (e: Exception) {
                    " " + (e.message ?: "Erro ao consultar o clima.")
                }
                weatherStatus.value = result
            }
        }
    }
}
