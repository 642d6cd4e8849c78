/*
 * Pairs a place name with its latitude and longitude coordinates.
 */
package com.dalratix.bot.domain

data class WeatherPlace(val name: String, val latitude: Double, val longitude: Double)
