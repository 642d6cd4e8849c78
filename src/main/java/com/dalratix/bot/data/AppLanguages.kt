package com.dalratix.bot.data

import java.text.Normalizer
import java.util.Locale

/**
 * Catalog of app display languages, built from the JVM's known locales
 * (via [Locale.getISOLanguages] / [Locale.getAvailableLocales]).
 *
 * Each entry carries its language tag and a human-readable name expressed in
 * three flavours so the picker can be searched from any language:
 *   - native name      — in the language itself ("Português (Brasil)")
 *   - Portuguese name  — in Portuguese ("Português")
 *   - English name     — in English ("Portuguese")
 *
 * A synthetic entry with tag [SYSTEM_TAG] means "follow the phone language".
 */
object AppLanguages {

    /** Tag sentinel for automatic (follow-the-phone) behaviour. */
    const val SYSTEM_TAG = "system"

    /** Default app display language tag when no preference is saved. */
    const val DEFAULT_TAG = "pt-BR"

    /** Regional variants surfaced first in the picker, in this order. */
    private val regionalVariants = listOf(
        "pt-BR",   // Portuguese (Brazil)
        "pt-PT",   // Portuguese (Portugal)
        "en-US",   // English (United States)
        "en-GB",   // English (United Kingdom)
        "es-ES",   // Spanish (Spain)
        "es-MX",   // Spanish (Mexico)
        "fr-FR",   // French (France)
        "fr-CA",   // French (Canada)
        "de-DE",   // German
        "it-IT",   // Italian
        "ja-JP",   // Japanese
        "ko-KR",   // Korean
        "zh-CN",   // Chinese (Simplified)
        "zh-TW",   // Chinese (Traditional)
        "ar-SA",   // Arabic
        "hi-IN",   // Hindi
        "ru-RU"    // Russian
    )

    /** Computed once and cached. */
    private val cachedOptions: List<LanguageOption> by lazy { buildOptions() }

    /** Immutable list of selectable languages: the automatic entry, then the
     *  regional variants, then the rest alphabetically by native name. */
    fun options(): List<LanguageOption> = cachedOptions

    /** Resolve a [Locale] for the given tag; [SYSTEM_TAG] follows the phone. */
    fun localeFor(tag: String): Locale =
        if (tag == SYSTEM_TAG || tag.isBlank()) Locale.getDefault()
        else Locale.forLanguageTag(tag)

    /** The BCP-47 tag of the locale resolved for the given tag. */
    fun speechTag(tag: String): String = localeFor(tag).toLanguageTag()

    /** English display name for the given tag. */
    fun englishName(tag: String): String {
        // A blank tag resolves to the phone locale too, not just the system sentinel.
        val locale = localeFor(tag)
        // An empty display name falls back to the bare language code so the result is never blank
        // for a parsed locale.
        val raw = locale.getDisplayName(Locale.ENGLISH).ifBlank { locale.language }
        return capitalizedForDisplay(raw)
    }

    /** Native display name for the given tag. */
    fun nativeName(tag: String): String {
        // Checked before localeFor, which would otherwise turn the sentinel into the phone
        // locale's own name.
        if (tag == SYSTEM_TAG) return "Automático (idioma do celular)"
        val locale = localeFor(tag)
        val raw = locale.getDisplayName(locale).ifBlank { locale.language }
        return capitalizedForDisplay(raw)
    }

    /** Find the option whose tag matches, or null. */
    fun optionFor(tag: String): LanguageOption? = options().firstOrNull { it.tag == tag }

    /** True when the option matches [query] in any of its name flavours. */
    fun matches(option: LanguageOption, query: String): Boolean {
        // The query is trimmed and normalized; a blank query matches every option.
        val normalized = normalizeForSearch(query.trim())
        if (normalized.isBlank()) return true
        return option.searchText.contains(normalized)
    }

    private fun buildOptions(): List<LanguageOption> {
        // Locales in which the Portuguese and English names are rendered.
        val pt = Locale.forLanguageTag("pt-BR")
        // English names use the language-only locale, so they carry no regional wording.
        val en = Locale.ENGLISH

        // 1) The regional variants, in priority order.
        val regionalTags = regionalVariants.map { Locale.forLanguageTag(it).toLanguageTag() }
        // Keeps insertion order and drops duplicates, so regional tags added first keep their
        // place and a language reported by both loops below appears once.
        val ordered = LinkedHashSet<String>()
        ordered.addAll(regionalTags)

        // 2) Add every known language code (language-only entries) plus the base
        //    languages of every installed locale.
        for (code in Locale.getISOLanguages()) {
            // The parse and re-serialize round trip puts each code in the same tag form as the
            // other sources, so duplicates collapse in the set.
            if (code.isNotBlank()) ordered.add(Locale.forLanguageTag(code).toLanguageTag())
        }
        for (locale in Locale.getAvailableLocales()) {
            val lang = locale.language
            // Skips the root locale's empty language and the undetermined code.
            if (lang.isNotBlank() && lang != "und") {
                ordered.add(Locale.forLanguageTag(lang).toLanguageTag())
            }
        }

        // A set for the membership tests below; the list still gives the priority order.
        val regionalSet = regionalTags.toSet()

        val all = ordered.mapNotNull { tag ->
            val locale = Locale.forLanguageTag(tag)
            // An unparseable tag yields an empty language and is dropped here.
            if (locale.language.isBlank() || locale.language == "und") return@mapNotNull null
            // Each blank display name falls back to the tag itself.
            val native = capitalizedForDisplay(locale.getDisplayName(locale).ifBlank { tag })
            val portuguese = capitalizedForDisplay(locale.getDisplayName(pt).ifBlank { tag })
            val english = capitalizedForDisplay(locale.getDisplayName(en).ifBlank { tag })
            LanguageOption(tag, native, portuguese, english)
        }

        // Regional variants first (in their defined priority), then the rest
        // sorted A→Z, case-insensitively, by its native (own-language) name.
        val regional = all.filter { it.tag in regionalSet }
            .sortedBy { regionalVariants.indexOf(it.tag) }
        // CASE_INSENSITIVE_ORDER compares characters by code, not by language collation, so
        // accented or non-Latin names sort by code point.
        val rest = all.filter { it.tag !in regionalSet }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.nativeName })

        // The automatic entry is prepended after sorting so it is always first.
        return listOf(
            LanguageOption(SYSTEM_TAG, "Automático (idioma do celular)",
                "Automático (idioma do celular)", "Automatic (phone language)")
        ) + regional + rest
    }
}

/** Lowercase + strip combining diacritics so 'Português' and 'portugues' match. */
internal fun normalizeForSearch(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")
        .lowercase()

/** Capitalize only the first character, making locale names look clean (e.g. "Spanish (Sierra Leone)"). */
private fun capitalizedForDisplay(value: String): String {
    // Guards value[0], which would throw on an empty string.
    if (value.isEmpty()) return value
    // Only the first character changes, and titlecase may expand it to more than one character.
    return value[0].let { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } +
        value.substring(1)
}
