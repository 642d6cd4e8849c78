/*
 * Upper-cases a word's first character under root-locale rules, returning empty input unchanged.
 */
package com.dalratix.bot.ui

import java.util.Locale

private object CapitalizeWord : (String) -> CharSequence {
    override fun invoke(w: String): CharSequence = if (w.isNotEmpty()) {
        w[0].toString().uppercase(Locale.ROOT) + w.substring(1)
    } else {
        w
    }
}
