/*
 * Composable icon button that shows or hides keys. Hiding clears showKeys at once. Revealing only
 * raises confirmShowKeys and never sets showKeys to true itself.
 */
package com.dalratix.bot.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ShowKeysToggleButton(
    private val showKeys: MutableState<Boolean>,
    private val confirmShowKeys: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // Both the icon and its description read showKeys.value, so changing it recomposes the
        // button into its opposite state.
        IconButton(onClick = {
            if (showKeys.value) {
                showKeys.value = false
            } else {
                // This asks for confirmation instead of revealing the keys directly.
                confirmShowKeys.value = true
            }
        }) {
            Icon(
                imageVector = if (showKeys.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                contentDescription = if (showKeys.value) "Ocultar chaves" else "Mostrar chaves",
            )
        }
    }
}
