package com.dalratix.bot.data

import org.json.JSONObject

/** A voice saved in Settings: its display name, the provider's voice id and the provider. */
data class SavedVoice(
    val id: String = newId(),
    val name: String,
    val voiceId: String,
    val provider: String
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("voiceId", voiceId); put("provider", provider)
    }
    companion object {
        @JvmStatic
        fun fromJson(o: JSONObject) = SavedVoice(
            id = o.optString("id", newId()),
            name = o.optString("name", ""),
            voiceId = o.optString("voiceId", ""),
            provider = o.optString("provider", "ElevenLabs")
        )
    }
}
