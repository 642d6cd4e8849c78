/*
 * Reads up to ten calendar events from the next week off the main thread and puts a formatted
 * summary, or an error message, into a shared status string. The status shows a progress message
 * first and is overwritten once the coroutine finishes.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.domain.CalendarRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CalendarQueryAction(private val scope: CoroutineScope, private val calendarStatus: MutableState<String>, private val context: Context, private val store: AppStore) : () -> Unit {
            override fun invoke() {
                calendarStatus.value = "Consultando próximos compromissos..."
                scope.launch {
                    val result = try {
                        withContext(Dispatchers.IO) {
                            val now = System.currentTimeMillis()
                            // 7 × 24 × 3,600,000 ms = 604,800,000 ms, so the window runs from now
                            // to exactly seven days later.
                            val events = CalendarRepository.listEvents(context, now, now + 7L * 24L * 3600_000L, 10)
                            CalendarRepository.formatEvents(events, store, "Próximos 7 dias:").replace("**", "")
                        }
                    } catch (error: Exception) {
                        " " + (error.message ?: "Erro ao consultar o calendário.")
                    }
                    calendarStatus.value = result
                }
            }
        }
