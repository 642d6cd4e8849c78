package com.dalratix.bot.domain

/**
 * Central place for app identity, backend endpoints and the Plus paywall wiring.
 */
object DalratixSite {
    /** Site root. */
    const val BASE_URL = "https://bot-site.example/"

    /** Downloads page. */
    const val DOWNLOADS_URL = "https://bot-site.example/downloads"

    /** Chat function endpoint. */
    const val SERVER_CHAT_URL = "https://bot-site.example/.netlify/functions/chat"

    /** Voice function endpoint. */
    const val SERVER_VOICE_URL = "https://bot-site.example/.netlify/functions/voice"

    /** Where feedback forms are posted. */
    const val FEEDBACK_ENDPOINT = "https://bot-site.example/"

    /** Name of the feedback form on the site. */
    const val FEEDBACK_FORM_NAME = "korwebot-feedback"

    /** `version.json` manifest (update channel). */
    const val VERSION_MANIFEST_URL = "https://bot-site.example/version.json"

    // ---- Monetization ----------------------------------------------------------------------

    /** Plus monthly price. */
    const val PLUS_PRICE = "R$ 14,90/mês"

    /** Plus unlimited monthly price. */
    const val PLUS_UNLIMITED_PRICE = "R$ 49,90/mês"

    /** Pix key shown for manual payment. */
    const val PIX_KEY = "YOUR_PIX_KEY"

    /** Optional hosted payment link URL; blank when none is set. */
    const val PAYMENT_LINK = ""

    /** True while [BASE_URL] is still a placeholder host. */
    fun isPlaceholder(): Boolean = BASE_URL.contains(".example")
}
