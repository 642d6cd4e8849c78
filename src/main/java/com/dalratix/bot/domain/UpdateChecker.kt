/*
 * Fetches a remote version.json to see whether a newer build exists. Separately, it stores in
 * private shared preferences the version code the user dismissed. checkForUpdate does blocking
 * network I/O. It returns null on any failure, when no newer code is offered, or when
 * DalratixSite.isPlaceholder reports true.
 */
package com.dalratix.bot.domain

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks the site's version.json for a newer app version and remembers the
 * version code the user dismissed.
 */
object UpdateChecker {

    private const val PREFS = "dalratix_site"
    private const val KEY_DISMISSED = "dismissed_update_version_code"

    /** Where the site lists the app's downloads. */
    const val RELEASES_URL = DalratixSite.DOWNLOADS_URL

    /**
     * Reads 0 when nothing has been dismissed yet.
     */
    fun dismissedVersionCode(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_DISMISSED, 0L)

    fun dismiss(context: Context, versionCode: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_DISMISSED, versionCode).apply()
    }

    fun checkForUpdate(context: Context): UpdateInfo? {
        if (DalratixSite.isPlaceholder()) return null
        return try {
            val url = URL("https://updates.example/version.json")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }
            try {
                // A non-2xx status returns null, and the finally block still disconnects.
                if (conn.responseCode !in 200..299) return null
                val body = conn.inputStream.reader().readText()
                val obj = JSONObject(body)
                val latestCode = obj.optLong("latestVersionCode", 0L)
                val current = appVersionCode(context)
                // Only a strictly greater code counts: remote 12 against installed 12 gives null.
                // A missing field reads as 0, so it never triggers an update.
                if (latestCode <= current) return null
                UpdateInfo(
                    latestVersion = obj.optString("latestVersion", ""),
                    latestVersionCode = latestCode,
                    downloadUrl = obj.optString("downloadUrl", "https://updates.example/downloads")
                        .ifBlank { "https://updates.example/downloads" },
                    notes = obj.optString("notes", ""),
                )
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            // Bad JSON, 5-second timeouts and I/O errors all become null instead of propagating.
            null
        }
    }
}
