/*
 * Runs the given suspending block through ToolBlockRunner on the IO dispatcher and returns its
 * string result.
 */
package com.dalratix.bot.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ToolReplyOnIo(private val block: suspend () -> String) {
    suspend fun run(): String = withContext(Dispatchers.IO) {
        ToolBlockRunner(block).run()
    }
}
