package com.dalratix.bot.ui

import android.content.Context
import com.dalratix.bot.data.GeneratedItem
import java.io.File

/**
 * Bundles context and item so sharing can run later as () -> Unit.
 */
class ShareFileAction(
    private val context: Context,
    private val item: GeneratedItem
) : () -> Unit {
    override fun invoke() = shareFile(context, File(item.path))
}
