/*
 * Renders one conversation row of the drawer list as a navigation drawer item, and the lazy list
 * calls it with the row index. The label, click action and overflow menu are each built as
 * separate callable objects. They all use the same conversation and the state holders passed in,
 * so the export and delete targets the menu sets are the ones the list owns.
 */
package com.dalratix.bot.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.dalratix.bot.data.Conversation
import kotlinx.coroutines.CoroutineScope

internal class ConversationItem(
    private val items: List<Conversation>,
    private val controller: ChatController,
    private val scope: CoroutineScope,
    private val screen: MutableState<Screen>,
    private val drawerState: DrawerState,
    private val strings: AppStrings,
    private val exportTarget: MutableState<Conversation?>,
    private val context: Context,
    private val deleteTarget: MutableState<Conversation?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val conv = items[index]
        // Remembered for this row's composition, so each row keeps its own menu-open flag across
        // recompositions, and the flag starts closed whenever the row is composed anew.
        val menuOpen = remember { mutableStateOf(false) }
        // A row shows as selected only while its id equals the controller's current id.
        NavigationDrawerItem(
            label = ConversationLabel(conv),
            selected = controller.currentId == conv.id,
            onClick = ConversationClickAction(controller, conv, scope, screen, drawerState),
            badge = ConversationMenu(
                menuOpen,
                strings,
                conv,
                controller,
                exportTarget,
                context,
                deleteTarget,
            ),
        )
    }
}
