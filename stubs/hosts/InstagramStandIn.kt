// Stands in for the Instagram Graph API (graph.instagram.com) that InstagramRepository calls: me?fields=… and
// me/media?fields=…&limit=…, from the test's [InstagramStandIn.account]. The access_token query parameter must
// equal [InstagramStandIn.token]; any other gets Graph's OAuthException (HTTP 400, code 190).
package com.dalratix.bot.stubs

import org.json.JSONArray
import org.json.JSONObject

class InstagramStandIn : StandIn("graph.instagram.com") {

    data class Post(
        val id: String,
        val caption: String,
        val likes: Long,
        val comments: Long,
        val mediaType: String = "IMAGE",
        val timestamp: String = "2026-01-01T12:00:00+0000",
        val permalink: String = "https://www.instagram.com/p/$id/",
    )

    /** [posts] newest first. */
    data class Account(
        val id: String,
        val username: String,
        val followers: Long,
        val follows: Long,
        val posts: List<Post>,
        val accountType: String = "BUSINESS",
    )

    /** The access token that [account] answers to. */
    @Volatile
    var token: String = ""

    @Volatile
    var account: Account? = null

    override fun answer(request: Request): Reply {
        val a = account?.takeIf { token.isNotEmpty() && request.query["access_token"] == token }
            ?: return graphError(400, 190, "Invalid OAuth access token - Cannot parse access token")
        val fields = request.query["fields"]?.split(",") ?: listOf("id")
        return when (request.path) {
            "/me" -> {
                val values = mapOf(
                    "id" to a.id, "username" to a.username, "account_type" to a.accountType, "media_count" to a.posts.size,
                    "followers_count" to a.followers, "follows_count" to a.follows,
                )
                pick(fields, values)?.let { Reply.json(it) } ?: unknownField(fields)
            }
            "/me/media" -> {
                val limit = request.query["limit"]?.toInt() ?: 25
                val posts = a.posts.take(limit).map {
                    val values = mapOf(
                        "id" to it.id, "caption" to it.caption, "media_type" to it.mediaType, "permalink" to it.permalink,
                        "timestamp" to it.timestamp, "like_count" to it.likes, "comments_count" to it.comments,
                    )
                    pick(fields, values) ?: return unknownField(fields)
                }
                // Unlike the Graph API, this reply has no paging object with cursors or a next
                // link. Only the first limit posts (default 25) can be read.
                Reply.json(obj("data" to JSONArray(posts)))
            }
            else -> graphError(400, 100, "Unsupported get request.")
        }
    }

    override fun error(request: Request, status: Int, message: String): Reply = graphError(status, 2, message)

    private fun graphError(status: Int, code: Int, message: String): Reply =
        Reply.json(status, obj("error" to obj("message" to message, "type" to "OAuthException", "code" to code)))

    /** The asked [fields] of [values], or null when one is unknown. */
    private fun pick(fields: List<String>, values: Map<String, Any>): JSONObject? =
        if (fields.all { it in values }) obj(*fields.map { it to values[it] }.toTypedArray()) else null

    private fun unknownField(fields: List<String>): Reply =
        graphError(400, 100, "(#100) Tried accessing nonexisting field (${fields.joinToString(",")})")
}
