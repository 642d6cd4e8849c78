/*
 * Wraps deleting one generated item as a no-argument callback that forwards to
 * controller.deleteGenerated.
 */
package com.dalratix.bot.ui

import com.dalratix.bot.data.GeneratedItem

class DeleteGeneratedAction(
    private val controller: ChatController,
    private val item: GeneratedItem
) : () -> Unit {
    override fun invoke() = controller.deleteGenerated(item)
}
