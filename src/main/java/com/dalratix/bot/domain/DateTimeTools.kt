package com.dalratix.bot.domain

import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The device's date and time, for the system prompt and for "que horas são?". */
object DateTimeTools {
    /** One English sentence for the system prompt. */
    fun contextText(): String {
        val now = SimpleDateFormat("EEEE, yyyy-MM-dd HH:mm", Locale.US).format(Date())
        return "Current local date and time on the device: $now (${TimeZone.getDefault().id})."
    }

    /** Markdown, in the app's language. */
    fun nowText(store: AppStore): String {
        val locale = AppLanguages.localeFor(store.appLanguage)
        val now = Date()
        val time = DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(now)
        val date = DateFormat.getDateInstance(DateFormat.FULL, locale).format(now)
        return "**$time** — $date\n(${TimeZone.getDefault().id})"
    }
}
