/*
 * A predicate that keeps only the memory items whose conversationId exactly equals the given id.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.MemoryItem

internal class MemoryItemConversationFilter(private val id: String) : (MemoryItem) -> Boolean {
    override fun invoke(memory: MemoryItem) = memory.conversationId == id
}
