/*
 * Walks a guest through the permission, location, weather and calendar parts of Settings, each
 * step acting on the screen and then checking what the app shows or starts. Permission requests
 * are answered by granting them in Robolectric's shadow first and then returning a result intent
 * to the activity the app started, so the app sees them granted either way. Location comes from a
 * simulated GPS fix, weather from WeatherStandIn's list of places, and calendar entries from rows
 * inserted through the content resolver after CalendarStandIn.install().
 */
package com.dalratix.bot.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_CALENDAR
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.Settings
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.stubs.CalendarStandIn
import com.dalratix.bot.stubs.WeatherStandIn
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Extra key that the permission request intent carries its names under; used both to build the
 * reply and to read back what the app asked for.
 */
private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

/** Permissions, location, weather and calendar from Settings of a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SettingsPermissionsTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule val s = SettingsTestRule {
        it.continueAsGuest()
    }

    /** The app asks for [permissions] (the system's dialog, a started activity), and the person allows them. */
    private fun allow(vararg permissions: String) {
        // Granted before the result is delivered, so any permission check the app runs when it
        // receives the result already passes.
        shadowOf(application).grantPermissions(*permissions)
        // IntArray(size) is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so the
        // result reports every permission as granted.
        val granted = Intent().putExtra(NAMES, permissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size))
        // Checks that the started request named exactly these permissions in this order, failing
        // if the app asked for more, fewer or others.
        assertEquals(permissions.toList(), s.app.answerStartedActivity(data = granted).getStringArrayExtra(NAMES)!!.toList())
    }

    @Test
    fun asksPermissionsOpensAppSettingsAndShowsWeatherLocationAndCalendar(): Unit = WeatherStandIn().use { weather ->
        weather.places += WeatherStandIn.Place("São Paulo", "BR", -23.55, -46.63, "2026-01-01T12:00", 25.0, 60, 26.0, 0, 10.0)
        s.node("Solicitar permissões").performClick()
        allow(RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        s.node("Abrir configurações do app").performClick()
        val details = shadowOf(s.compose.activity).nextStartedActivity
        // Action and data are compared as one pair, so a failure shows both.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.dalratix.bot", details.action to details.dataString)

        // Accuracy 12.8 appears below as ±12 m, so the shown value drops the fraction instead of
        // rounding it to 13.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.55; longitude = -46.63; accuracy = 12.8f; time = System.currentTimeMillis() }
        shadowOf(s.compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        s.node("Obter localização").performClick()
        s.node("Lat -23.55000, Lng -46.63000\nPrecisão ±12 m").assertExists()
        s.node("Atualizar clima").performClick()
        s.waitFor("Clima agora em sua localização: céu limpo, 25°C (sensação de 26°C)\nUmidade 60% · vento 10 km/h")

        s.node("Permitir calendário").performClick()
        allow(READ_CALENDAR, WRITE_CALENDAR)
        s.waitFor("✓ Calendário permitido: o DalratixBot pode ler e criar eventos.")
        CalendarStandIn.install()
        val resolver = application.contentResolver
        resolver.insert(Calendars.CONTENT_URI, ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Ana") })
        // Tomorrow at 15:00 local time, which falls inside the seven days listed and gives the
        // 15:00 that the row below expects.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 15); set(Calendar.MINUTE, 0) }.timeInMillis
        resolver.insert(Events.CONTENT_URI, ContentValues().apply {
            // CALENDAR_ID 1 expects the calendar inserted just above to have received id 1.
            put(Events.CALENDAR_ID, 1); put(Events.TITLE, "Dentista"); put(Events.DTSTART, start); put(Events.EVENT_TIMEZONE, "UTC")
        })
        s.node("Ver próximos 7 dias").performClick()
        s.waitFor("Próximos 7 dias:\n• ")
        // Only the time and title are matched, leaving the rest of the bullet line unchecked.
        s.node("15:00 — Dentista", substring = true).assertExists()
    }
}
