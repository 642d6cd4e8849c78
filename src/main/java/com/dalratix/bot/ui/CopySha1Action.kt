/*
 * Copies a fixed, colon-separated hex string to the clipboard and confirms with a short toast. The
 * value is a literal in the code, not read from the app or the device.
 */
package com.dalratix.bot.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopySha1Action(private val clipboard: ClipboardManager, private val context: Context) : () -> Unit {
        override fun invoke() {
            clipboard.setText(AnnotatedString("9B:05:EF:16:C7:70:02:44:3B:BA:27:88:71:2A:54:93:2E:21:39:50"))
            Toast.makeText(context, "SHA-1 copiado", Toast.LENGTH_SHORT).show()
        }
    }
