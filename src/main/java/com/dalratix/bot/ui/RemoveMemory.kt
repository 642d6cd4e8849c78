/*
 * Click handler that drops one memory item from the controller's list and then persists all state.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.MemoryItem

@Suppress("unused")
internal class RemoveMemory(
    private val controller: ChatController,
    private val item: MemoryItem,
) : () -> Unit {
    override fun invoke() {
        controller.memories.remove(item)
        controller.persistAll()
    }
}
