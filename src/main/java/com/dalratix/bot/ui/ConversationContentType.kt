package com.dalratix.bot.ui

/** Default content type: every conversation row gets the same (null) type. */
internal object ConversationContentType : (Any?) -> Any? {
    /**
     * Returning null for every row puts all rows in one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
