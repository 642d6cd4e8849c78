/*
 * Builds a Portuguese text summary of the signed-in user's YouTube channel through three chained
 * YouTube Data API requests: channel details, then items of the channel's uploads playlist, then
 * statistics for those videos. The access token and its expiry come from AppStore, and authHeaders
 * must pass before any request is made. Each stage returns the text built so far when the next
 * stage has no data.
 */
package com.dalratix.bot.domain

import com.dalratix.bot.data.AppStore
import org.json.JSONObject

class YouTubeRepository(private val store: AppStore) {
    private fun authHeaders(): Map<String, String> {
        val token = store.getYoutubeAccessToken()
        // Throws when the token is blank or the current time in milliseconds has reached the
        // stored expiry; no refresh is attempted here, so the caller receives the exception.
        if (token.isBlank() || System.currentTimeMillis() >= store.getYoutubeTokenExpiresAt()) {
            throw RuntimeException(
                "YouTube não conectado (ou autorização expirada). Em Configurações > Instagram e YouTube, toque em Conectar YouTube e autorize com a conta do seu canal."
            )
        }
        return mapOf("Authorization" to "Bearer $token")
    }

    suspend fun summaryText(): String {
        // Computed once and reused for all three requests.
        val headers = authHeaders()
        val channels = httpGetJson(
            "https://www.googleapis.com/youtube/v3/channels?part=snippet,statistics,contentDetails&mine=true",
            headers
        )
        val channelItems = channels.optJSONArray("items")
        if (channelItems == null || channelItems.length() == 0) {
            return "Não encontrei um canal do YouTube nessa conta Google."
        }
        // Only the first channel in the response is summarized.
        val channel = channelItems.getJSONObject(0)
        val snippet = channel.optJSONObject("snippet") ?: JSONObject()
        val stats = channel.optJSONObject("statistics") ?: JSONObject()
        val uploadsPlaylist = channel.optJSONObject("contentDetails")
            ?.optJSONObject("relatedPlaylists")
            ?.optString("uploads").orEmpty()

        val sb = StringBuilder()
        sb.append("▶ **Seu canal no YouTube: ${snippet.optString("title")}**\n")
        // Omits the subscriber line when the channel hides its count; counts are read as strings
        // and default to "0" when absent.
        if (!stats.optBoolean("hiddenSubscriberCount", false)) {
            sb.append("• Inscritos: **${stats.optString("subscriberCount", "0")}**\n")
        }
        sb.append("• Visualizações totais: **${stats.optString("viewCount", "0")}**\n")
        sb.append("• Vídeos publicados: **${stats.optString("videoCount", "0")}**\n")

        // Without an uploads playlist id, only the channel totals are returned.
        if (uploadsPlaylist.isBlank()) return sb.toString().trim()

        val playlist = httpGetJson(
            "https://www.googleapis.com/youtube/v3/playlistItems?part=contentDetails&playlistId=${uploadsPlaylist.enc()}&maxResults=10",
            headers
        )
        val playlistItems = playlist.optJSONArray("items")
        val videoIds = mutableListOf<String>()
        if (playlistItems != null) {
            for (i in 0 until playlistItems.length()) {
                // Playlist items without a videoId are skipped, so the list may hold fewer than
                // ten ids.
                val id = playlistItems.getJSONObject(i).optJSONObject("contentDetails")?.optString("videoId").orEmpty()
                if (id.isNotBlank()) videoIds.add(id)
            }
        }
        if (videoIds.isEmpty()) return sb.toString().trim()

        val videos = httpGetJson(
            "https://www.googleapis.com/youtube/v3/videos?part=snippet,statistics&id=${videoIds.joinToString(",").enc()}",
            headers
        )
        val videoItems = videos.optJSONArray("items")
        if (videoItems != null && videoItems.length() > 0) {
            sb.append("\n**Vídeos recentes e engajamento:**\n")
            // Indexing by id lets the output follow playlist order rather than the order of the
            // videos response, and an id missing from that response is skipped.
            val byId = mutableMapOf<String, JSONObject>()
            for (i in 0 until videoItems.length()) {
                val v = videoItems.getJSONObject(i)
                byId[v.optString("id")] = v
            }
            for (id in videoIds) {
                val v = byId[id] ?: continue
                val title = v.optJSONObject("snippet")?.optString("title").orEmpty()
                val statistics = v.optJSONObject("statistics") ?: JSONObject()
                sb.append("• **$title**\n")
                sb.append(" Abrir ${statistics.optString("viewCount", "0")} visualizações · ▲ ${statistics.optString("likeCount", "0")} curtidas ·  ${statistics.optString("commentCount", "0")} comentários\n")
                sb.append(" https://www.youtube.com/watch?v=$id\n")
            }
        }
        // Trim drops the trailing newline left by the last appended line.
        return sb.toString().trim()
    }
}
