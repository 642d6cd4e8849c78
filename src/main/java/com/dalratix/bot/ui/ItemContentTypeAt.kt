/*
 * Maps a list index to the content type of the item at that index.
 */
package com.dalratix.bot.ui

private class ItemContentTypeAt(
  private val contentType: (Any) -> Nothing?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
