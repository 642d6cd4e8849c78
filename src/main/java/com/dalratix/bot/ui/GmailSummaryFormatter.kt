package com.dalratix.bot.ui

import com.dalratix.bot.domain.GmailMessageSummary

internal object GmailSummaryFormatter : (GmailMessageSummary) -> CharSequence {
    // Uses the snippet when the body is blank; the text is capped at 2500 characters.
    override fun invoke(m: GmailMessageSummary): CharSequence {
        // The 2500-character cap applies only to the body or snippet, not the header lines.
        return "From: ${m.from}\nSubject: ${m.subject}\nDate: ${m.date}\n${
            (m.body.ifBlank { m.snippet }).take(2_500)
        }"
    }
}
