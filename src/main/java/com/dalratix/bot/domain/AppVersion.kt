package com.dalratix.bot.domain

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun appVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

fun appVersionCode(context: Context): Long =
    PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

/** What the site's version manifest says about the installed version. */
class UpdateStatus(val updateAvailable: Boolean, val latestVersion: String, val publishedAt: String)

/**
 * Settings' check against the site's version manifest. Null while the site is still a
 * placeholder; a network or parse failure throws.
 */
suspend fun checkForUpdate(context: Context): UpdateStatus? = withContext(Dispatchers.IO) {
    if (DalratixSite.isPlaceholder()) return@withContext null
    val manifest = JSONObject(URL(DalratixSite.VERSION_MANIFEST_URL).readText())
    UpdateStatus(
        updateAvailable = manifest.optLong("latestVersionCode", 0L) > appVersionCode(context),
        latestVersion = manifest.optString("latestVersion"),
        publishedAt = manifest.optString("publishedAt"),
    )
}
