/*
 * Click handler that asks for seven runtime permissions in one launcher call: microphone,
 * notifications, fine and coarse location, camera, and calendar read and write. The launcher's
 * callback receives a map from each permission name to whether it was granted.
 */
package com.dalratix.bot.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

@Suppress("unused")
private class RequestPermissions(
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmWildcard Boolean>>,
) : () -> Unit {
    override fun invoke() {
        permLauncher.launch(
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
            ),
        )
    }
}
