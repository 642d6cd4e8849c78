/*
 * Runs FeedbackQueue.trySendAll on the IO dispatcher and returns its result, which
 * refreshSupportQueue treats as the sent count.
 */
package com.dalratix.bot.ui

import android.content.Context
import com.dalratix.bot.domain.FeedbackQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendQueuedFeedback(context: Context): Int =
    withContext(Dispatchers.IO) { FeedbackQueue.trySendAll(context) }
