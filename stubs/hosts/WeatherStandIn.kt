// Stands in for Open-Meteo (keyless), as the app's WeatherRepository calls it: geocoding
// (geocoding-api.open-meteo.com/v1/search?name=&count=) matches the test's [WeatherStandIn.places] by name, case-
// and accent-insensitively; forecast (api.open-meteo.com/v1/forecast?latitude=&longitude=&current=…) answers the
// current weather of the place nearest to the coordinates, only the variables asked for in `current`.
package com.dalratix.bot.stubs

import java.text.Normalizer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

/**
 * Answers geocoding and forecast requests from the test's places; every other path gets a 404 in
 * Open-Meteo's error shape.
 */
class WeatherStandIn : StandIn("geocoding-api.open-meteo.com", "api.open-meteo.com") {

    /** The current weather of one place; [time] is local ISO time, e.g. "2026-12-16T12:00". */
    data class Place(
        val name: String,
        val country: String,
        val latitude: Double,
        val longitude: Double,
        val time: String,
        val temperature: Double,
        val humidity: Int,
        val apparentTemperature: Double,
        val weatherCode: Int,
        val windSpeed: Double,
    )

    val places: MutableList<Place> = CopyOnWriteArrayList()

    override fun answer(request: Request): Reply = when {
        request.host == "geocoding-api.open-meteo.com" && request.path == "/v1/search" -> search(request)
        request.host == "api.open-meteo.com" && request.path == "/v1/forecast" -> forecast(request)
        else -> error(request, 404, "Not found: ${request.path}")
    }

    override fun error(request: Request, status: Int, message: String): Reply =
        Reply.json(status, obj("error" to true, "reason" to message))

    private fun search(request: Request): Reply {
        val name = plain(request.query["name"].orEmpty())
        val found = places.filter { plain(it.name).startsWith(name) && name.isNotEmpty() }.sortedBy { plain(it.name) != name }
            .take(request.query["count"]?.toInt() ?: 10)
        val results = found.map { obj("name" to it.name, "latitude" to it.latitude, "longitude" to it.longitude, "country" to it.country) }
        return Reply.json(if (results.isEmpty()) obj() else obj("results" to JSONArray(results)))
    }

    private fun forecast(request: Request): Reply {
        val latitude = request.query["latitude"]?.toDoubleOrNull() ?: return error(request, 400, "Parameter 'latitude' is required")
        val longitude = request.query["longitude"]?.toDoubleOrNull() ?: return error(request, 400, "Parameter 'longitude' is required")
        // Open-Meteo models any coordinates; this takes the nearest listed place however far away
        // it is, or gives a 400 when none is listed.
        val place = places.minByOrNull { Math.hypot(it.latitude - latitude, it.longitude - longitude) }
            ?: return error(request, 400, "No weather data for these coordinates")
        val values = mapOf(
            "temperature_2m" to place.temperature,
            "relative_humidity_2m" to place.humidity,
            "apparent_temperature" to place.apparentTemperature,
            "weather_code" to place.weatherCode,
            "wind_speed_10m" to place.windSpeed,
        )
        // Open-Meteo also sends interval and current_units; here there are only time and the asked
        // variables.
        val current = obj("time" to place.time)
        for (variable in request.query["current"].orEmpty().split(",").filter { it.isNotEmpty() }) {
            val value = values[variable] ?: return error(request, 400, "Cannot initialize WeatherVariable from invalid String value $variable")
            current.put(variable, value)
        }
        return Reply.json(obj("current" to current))
    }

    /** Lower case without accents: "São Paulo" -> "sao paulo". */
    private fun plain(text: String): String =
        Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
}
