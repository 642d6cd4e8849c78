/*
 * Turns a per-conversation key function into the index-based key lookup a lazy list takes.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.Conversation

internal class ConversationKeyAt(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
