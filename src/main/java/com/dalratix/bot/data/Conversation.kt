/*
 * Models one chat conversation with its metadata and a Compose-observable message list, and
 * converts it to and from a JSONObject. fromJson fills each missing key with the same default the
 * constructor uses.
 */
package com.dalratix.bot.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject

data class Conversation(
    val id: String = newId(),
    var title: String = "Nova conversa",
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var mode: String = "chat",
    var titleAuto: Boolean = true,
    var pinned: Boolean = false,
    val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        put("mode", mode)
        put("titleAuto", titleAuto)
        put("pinned", pinned)
        // Each message is serialized through ChatMessage.toJson, in list order.
        put("messages", JSONArray().apply { messages.forEach { put(it.toJson()) } })
    }

    companion object {
        fun fromJson(o: JSONObject): Conversation {
            val msgs = mutableStateListOf<ChatMessage>()
            // A missing messages array gives a conversation with no messages instead of an error.
            val arr = o.optJSONArray("messages") ?: JSONArray()
            for (i in 0 until arr.length()) msgs.add(ChatMessage.fromJson(arr.getJSONObject(i)))
            // A missing id gets a fresh random id and missing timestamps become the current time,
            // so repeated reads of the same incomplete object give different values.
            return Conversation(
                id = o.optString("id", newId()),
                title = o.optString("title", "Nova conversa"),
                createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
                mode = o.optString("mode", "chat"),
                titleAuto = o.optBoolean("titleAuto", true),
                pinned = o.optBoolean("pinned", false),
                messages = msgs
            )
        }
    }
}
