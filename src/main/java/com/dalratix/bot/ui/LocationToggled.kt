/*
 * Switch handler that updates the on-screen location flag and then saves the same value to the
 * store's locationEnabled.
 */
package com.dalratix.bot.ui

import androidx.compose.runtime.MutableState
import com.dalratix.bot.data.AppStore

@Suppress("unused")
private class LocationToggled(
    private val store: AppStore,
    private val locationEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        SettingsStateAccess.setLocationEnabledState(locationEnabled, enabled)
        store.locationEnabled = enabled
    }
}
