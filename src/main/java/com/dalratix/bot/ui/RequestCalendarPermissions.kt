/*
 * Asks the system for calendar read and write permission together. The map of granted or denied
 * results goes to the callback the launcher was registered with.
 */
package com.dalratix.bot.ui

import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestCalendarPermissions(private val calendarPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) : () -> Unit {
            override fun invoke() {
                calendarPermLauncher.launch(arrayOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"))
            }
        }
