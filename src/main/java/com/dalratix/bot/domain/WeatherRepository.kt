package com.dalratix.bot.domain

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.dalratix.bot.data.AppStore
import kotlin.math.roundToInt

/**
 * Current weather from Open-Meteo, which needs no API key: the city's coordinates come from its
 * geocoding search, or the device's last known location when the person allowed it.
 */
object WeatherRepository {

    suspend fun currentWeatherText(context: Context, store: AppStore, city: String?): String {
        val place = if (!city.isNullOrBlank()) {
            findCity(city.trim()) ?: throw RuntimeException("Não encontrei a cidade “${city.trim()}”. Tente “clima em São Paulo”.")
        } else {
            deviceLocation(context, store)
                ?: throw RuntimeException("Diga a cidade (ex.: “clima em São Paulo”) ou permita a localização em Configurações > Clima atual.")
        }
        val current = httpGetJson(
            "https://api.open-meteo.com/v1/forecast?latitude=${place.latitude}&longitude=${place.longitude}" +
                "&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m&timezone=auto",
        ).getJSONObject("current")
        return "**Clima agora em ${place.name}:** ${describe(current.optInt("weather_code", -1))}, " +
            "${current.optDouble("temperature_2m").roundToInt()}°C (sensação de ${current.optDouble("apparent_temperature").roundToInt()}°C)\n" +
            "Umidade ${current.optInt("relative_humidity_2m")}% · vento ${current.optDouble("wind_speed_10m").roundToInt()} km/h"
    }

    private suspend fun findCity(city: String): WeatherPlace? {
        val results = httpGetJson("https://geocoding-api.open-meteo.com/v1/search?name=${city.enc()}&count=1&language=pt&format=json")
            .optJSONArray("results") ?: return null
        if (results.length() == 0) return null
        val r = results.getJSONObject(0)
        return WeatherPlace(r.optString("name", city), r.getDouble("latitude"), r.getDouble("longitude"))
    }

    /** The newest last known fix of any provider, only with the person's consent and permission. */
    private fun deviceLocation(context: Context, store: AppStore): WeatherPlace? {
        if (!store.locationEnabled) return null
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        val location = try {
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (_: SecurityException) { null } ?: return null
        return WeatherPlace("sua localização", location.latitude, location.longitude)
    }

    /** WMO weather interpretation codes, as Open-Meteo reports them. */
    private fun describe(code: Int): String = when (code) {
        0 -> "céu limpo"
        1, 2 -> "parcialmente nublado"
        3 -> "nublado"
        45, 48 -> "neblina"
        in 51..57 -> "garoa"
        in 61..67 -> "chuva"
        in 71..77 -> "neve"
        in 80..82 -> "pancadas de chuva"
        85, 86 -> "pancadas de neve"
        in 95..99 -> "trovoadas"
        else -> "tempo indefinido"
    }
}
