package com.dalratix.bot.ui

import com.dalratix.bot.domain.GmailMessageSummary

// Formats a message summary as a bullet line: subject — sender.
internal object GmailMessageLine : (GmailMessageSummary) -> CharSequence {

    override fun invoke(summary: GmailMessageSummary): CharSequence {
        // Fields are not trimmed or checked, so blanks print as-is.
        return "• ${summary.subject} — ${summary.from}"
    }
}
