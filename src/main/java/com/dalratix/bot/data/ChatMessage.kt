/*
 * Holds one chat transcript entry and converts it to and from JSON: toJson writes every field, and
 * fromJson reads them back, filling any missing key with a default.
 */
package com.dalratix.bot.data

import org.json.JSONObject

/**
 * A single message shown in the chat transcript. A message can be plain text
 * (`attachmentPath == null`) or carry a file attachment (`attachmentPath != null`).
 */
data class ChatMessage(
    val id: String = newId(),
    val role: String,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    val attachmentName: String? = null,
    val attachmentPath: String? = null,
    val kind: String = "text"
) {
    /**
     * Null attachment fields are stored as JSONObject.NULL so the keys are still written;
     * fromJson's isNull check turns them back into Kotlin null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("role", role); put("text", text)
        put("timestamp", timestamp); put("attachmentName", attachmentName ?: JSONObject.NULL)
        put("attachmentPath", attachmentPath ?: JSONObject.NULL)
        put("kind", kind)
    }

    companion object {
        /**
         * An entry saved without id or timestamp gets a fresh id and the current time each time it
         * is loaded.
         */
        fun fromJson(o: JSONObject): ChatMessage = ChatMessage(
            id = o.optString("id", newId()),
            role = o.optString("role", "user"),
            text = o.optString("text", ""),
            timestamp = o.optLong("timestamp", System.currentTimeMillis()),
            attachmentName = if (o.isNull("attachmentName")) null else o.optString("attachmentName"),
            attachmentPath = if (o.isNull("attachmentPath")) null else o.optString("attachmentPath"),
            kind = o.optString("kind", "text")
        )
    }
}
