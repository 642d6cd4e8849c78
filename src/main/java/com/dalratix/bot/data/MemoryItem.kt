/*
 * Stored memory text, optionally tied to one conversation, serialized to and from a JSONObject.
 */
package com.dalratix.bot.data

import org.json.JSONObject

data class MemoryItem(
    val id: String = newId(),
    val text: String,
    val conversationId: String? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("text", text)
        // A null conversationId is written as JSONObject.NULL, so the key stays present and
        // fromJson's isNull check restores null.
        put("conversationId", conversationId ?: JSONObject.NULL)
        put("createdAt", createdAt)
    }
    companion object {
        fun fromJson(o: JSONObject) = MemoryItem(
            id = o.optString("id", newId()),
            text = o.optString("text", ""),
            conversationId = if (o.isNull("conversationId")) null else o.optString("conversationId"),
            createdAt = o.optLong("createdAt", System.currentTimeMillis())
        )
    }
}
