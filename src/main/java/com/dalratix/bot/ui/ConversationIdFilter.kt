/*
 * A predicate that keeps only the conversation whose id exactly equals the given id.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.Conversation

internal class ConversationIdFilter(private val id: String) : (Conversation) -> Boolean {
    override fun invoke(conv: Conversation) = conv.id == id
}
