/*
 * Runs the wrapped suspending block in the caller's own context and returns its string.
 */
package com.dalratix.bot.ui

internal class ToolBlockRunner(private val block: suspend () -> String) {
    suspend fun run(): String = block()
}
