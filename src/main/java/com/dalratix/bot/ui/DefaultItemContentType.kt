/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.dalratix.bot.ui

private object DefaultItemContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
