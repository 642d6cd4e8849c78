/*
 * Fills a lazy list with conversations grouped under titled headers, and adds an empty-state row
 * when nothing matches the filter. Each group emits one header item followed by one item per
 * conversation. ConversationItem draws each row, and the key and type adapters handle lookups by
 * index. The companion functions read and write the per-row menu flag for ConversationMenu.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.dalratix.bot.data.Conversation
import kotlinx.coroutines.CoroutineScope

internal class ConversationListContent(
    private val grouped: List<Pair<String, List<Conversation>>>,
    private val filtered: List<Conversation>,
    private val controller: ChatController,
    private val scope: CoroutineScope,
    private val screen: MutableState<Screen>,
    private val drawerState: DrawerState,
    private val strings: AppStrings,
    private val exportTarget: MutableState<Conversation?>,
    private val context: Context,
    private val deleteTarget: MutableState<Conversation?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        for (pair in grouped) {
            val (title, conversations) = pair
            // Group header.
            lazyListScope.item {
                ConversationGroupHeader(title)
            }
            lazyListScope.items(
                count = conversations.size,
                key = ConversationKeyFn?.let {
                    ConversationKeyAt(
                        it,
                        conversations
                    )
                },
                contentType = ConversationTypeAt(ConversationContentType, conversations),
                itemContent = ConversationItem(
                    conversations,
                    controller,
                    scope,
                    screen,
                    drawerState,
                    strings,
                    exportTarget,
                    context,
                    deleteTarget,
                ),
            )
        }
        // Shown when no conversation matches.
        if (filtered.isEmpty()) {
            lazyListScope.item {
                EmptyConversationList()
            }
        }
    }

    companion object {
        fun menuExpanded(menuOpen: MutableState<Boolean>) = menuOpen.value
        fun setMenuExpanded(menuOpen: MutableState<Boolean>, value: Boolean) {
            menuOpen.value = value
        }
    }
}
