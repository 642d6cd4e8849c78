/*
 * Record of a generated item, stored as a JSONObject with the same six keys that fromJson reads
 * back.
 */
package com.dalratix.bot.data

import org.json.JSONObject

data class GeneratedItem(
    val id: String = newId(),
    val name: String,
    val path: String,
    val type: String,
    val prompt: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("path", path); put("type", type)
        put("prompt", prompt); put("createdAt", createdAt)
    }
    companion object {
        /**
         * A missing name or path becomes an empty string and a missing type becomes "file"; id and
         * createdAt fall back to fresh values.
         */
        fun fromJson(o: JSONObject) = GeneratedItem(
            id = o.optString("id", newId()),
            name = o.optString("name", ""),
            path = o.optString("path", ""),
            type = o.optString("type", "file"),
            prompt = o.optString("prompt", ""),
            createdAt = o.optLong("createdAt", System.currentTimeMillis())
        )
    }
}
