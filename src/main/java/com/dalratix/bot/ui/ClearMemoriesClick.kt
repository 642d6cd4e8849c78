/*
 * Click handler that forwards straight to the controller's clearMemories.
 */
package com.dalratix.bot.ui

@Suppress("unused")
private class ClearMemoriesClick(
    private val controller: ChatController,
) : () -> Unit {
    override fun invoke() {
        controller.clearMemories()
    }
}
