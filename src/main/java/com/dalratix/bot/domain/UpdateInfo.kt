/*
 * Holds the details of a newer release found by the update check.
 */
package com.dalratix.bot.domain

data class UpdateInfo(
    val latestVersion: String,
    val latestVersionCode: Long,
    val downloadUrl: String,
    val notes: String,
)
