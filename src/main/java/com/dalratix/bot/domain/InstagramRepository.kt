/*
 * Builds a chat-ready text report of the user's Instagram profile and up to ten recent posts from
 * the Graph API. summaryText calls token first, then makes two requests (the profile, then the
 * media list), and formats counts, captions and links into one string.
 */
package com.dalratix.bot.domain

import com.dalratix.bot.data.AppStore

/**
 * Instagram via the Instagram Graph API.
 *
 * The user pastes an access token for their professional Instagram account in Settings; requests
 * go directly to graph.instagram.com with that token.
 */
class InstagramRepository(private val store: AppStore) {

    /**
     * ifBlank runs its lambda only for an empty or whitespace-only token, so the exception stops
     * summaryText before any request is made.
     */
    private fun token(): String = store.instagramToken.ifBlank {
        throw RuntimeException(
            "Instagram não conectado. Em Configurações > Instagram e YouTube, cole o token da sua " +
                "conta profissional do Instagram (gerado no seu app da Meta) e toque em Conectar.",
        )
    }

    /** Text-only report of the profile plus recent posts, suitable for a chat reply. */
    suspend fun summaryText(): String {
        val tk = token()

        val me = httpGetJson(
            "https://graph.instagram.com/me?fields=id,username,account_type,media_count,followers_count,follows_count&access_token=${enc(tk)}",
        )
        val media = httpGetJson(
            "https://graph.instagram.com/me/media?fields=id,caption,media_type,permalink,timestamp,like_count,comments_count&limit=10&access_token=${enc(tk)}",
        )

        val username = me.optString("username")
        val sb = StringBuilder().apply {
            append("◉ **Seu Instagram**")
            if (username.isNotBlank()) append(" (@$username)")
            append("\n")
            // Each count line is written only when the field is in the response, so a missing
            // field is left out instead of being shown as 0 by optLong.
            if (me.has("followers_count")) append("• Seguidores: **${me.optLong("followers_count")}**\n")
            if (me.has("follows_count")) append("• Seguindo: **${me.optLong("follows_count")}**\n")
            if (me.has("media_count")) append("• Publicações: **${me.optLong("media_count")}**\n")
        }
        val data = media.optJSONArray("data")
        if (data == null || data.length() == 0) {
            sb.append("\nNenhuma publicação recente encontrada.")
            return sb.toString()
        }
        sb.append("\n**Publicações recentes:**\n")
        for (i in 0 until data.length()) {
            val p = data.getJSONObject(i)
            // optString gives an empty caption for a post without one, so the caption part is
            // skipped below.
            val caption = p.optString("caption").replace("\n", " ").take(80)
            sb.append("• ${p.optString("media_type")} — ♥ ${p.optLong("like_count")} ·  ").append("${p.optLong("comments_count")}")
            if (caption.isNotBlank()) sb.append(" — “$caption”")
            val link = p.optString("permalink")
            if (link.isNotBlank()) sb.append("\n  $link")
            sb.append("\n")
        }
        // trim removes the newline left after the last post.
        return sb.toString().trim()
    }
}
