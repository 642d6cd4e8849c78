/*
 * Holds one mail message's identifiers, headers, snippet, body and unread flag as read-only
 * values.
 */
package com.dalratix.bot.domain

/**
 * Being a data class, equality and copy compare all eleven fields.
 */
data class GmailMessageSummary(
    val id: String,
    val threadId: String,
    val from: String,
    val to: String,
    val subject: String,
    val date: String,
    val snippet: String,
    val body: String,
    val unread: Boolean,
    val messageIdHeader: String,
    val references: String
)
