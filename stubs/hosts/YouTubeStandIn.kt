// Stands in for the YouTube Data API v3 (www.googleapis.com/youtube/v3/...) that YouTubeRepository calls:
// channels?mine=true, playlistItems of the uploads playlist and videos?id=…, from the test's [YouTubeStandIn.channel].
// The bearer token must come from the Play services stand-in and carry the youtube.readonly scope (401 / 403 else).
package com.dalratix.bot.stubs

import org.json.JSONArray

class YouTubeStandIn : StandIn("www.googleapis.com") {

    data class Video(val id: String, val title: String, val views: Long, val likes: Long, val comments: Long = 0)

    /** [videos] newest first, as the uploads playlist lists them. */
    data class Channel(
        val id: String,
        val title: String,
        val subscribers: Long,
        val views: Long,
        val videos: List<Video>,
        val hiddenSubscriberCount: Boolean = false,
    ) {
        val uploadsPlaylist: String get() = "UU" + id.removePrefix("UC")
    }

    /** The signed-in account's channel; null when the account has none. */
    @Volatile
    var channel: Channel? = null

    override fun answer(request: Request): Reply {
        checkBearer(request, SCOPE)?.let { return it }
        val parts = request.query["part"]?.split(",") ?: return googleError(400, "Required parameter: part")
        return when (request.path) {
            "/youtube/v3/channels" -> channels(request, parts)
            "/youtube/v3/playlistItems" -> playlistItems(request)
            "/youtube/v3/videos" -> videos(request, parts)
            else -> googleError(404, "Not found: ${request.path}")
        }
    }

    override fun error(request: Request, status: Int, message: String): Reply = googleError(status, message)

    private fun channels(request: Request, parts: List<String>): Reply {
        if (request.query["mine"] != "true") return googleError(400, "No filter selected. Expected one of: mine, id, forHandle")
        val items = JSONArray()
        channel?.let { c ->
            val item = obj("kind" to "youtube#channel", "id" to c.id)
            if ("snippet" in parts) item.put("snippet", obj("title" to c.title))
            if ("statistics" in parts) {
                val hidden = c.hiddenSubscriberCount
                val statistics = obj("viewCount" to "${c.views}", "videoCount" to "${c.videos.size}", "hiddenSubscriberCount" to hidden)
                if (!hidden) statistics.put("subscriberCount", "${c.subscribers}")
                item.put("statistics", statistics)
            }
            if ("contentDetails" in parts) item.put("contentDetails", obj("relatedPlaylists" to obj("uploads" to c.uploadsPlaylist)))
            items.put(item)
        }
        return Reply.json(obj("kind" to "youtube#channelListResponse", "items" to items))
    }

    private fun playlistItems(request: Request): Reply {
        val c = channel?.takeIf { it.uploadsPlaylist == request.query["playlistId"] }
            ?: return googleError(404, "The playlist identified with the request's playlistId parameter cannot be found.")
        val max = (request.query["maxResults"]?.toInt() ?: 5).coerceIn(0, 50)
        // Unlike YouTube, there is no pageInfo or nextPageToken, so videos past maxResults cannot
        // be reached, and items carry only contentDetails.videoId whatever part asks for.
        val items = c.videos.take(max).map { obj("kind" to "youtube#playlistItem", "contentDetails" to obj("videoId" to it.id)) }
        return Reply.json(obj("kind" to "youtube#playlistItemListResponse", "items" to JSONArray(items)))
    }

    private fun videos(request: Request, parts: List<String>): Reply {
        val ids = request.query["id"]?.split(",") ?: return googleError(400, "No filter selected. Expected one of: id, myRating, chart")
        val items = channel?.videos.orEmpty().filter { it.id in ids }.map { v ->
            val item = obj("kind" to "youtube#video", "id" to v.id)
            // YouTube's snippet also holds publishedAt, description and thumbnails; here it has
            // only title and channelId.
            if ("snippet" in parts) item.put("snippet", obj("title" to v.title, "channelId" to channel?.id))
            if ("statistics" in parts) {
                item.put("statistics", obj("viewCount" to "${v.views}", "likeCount" to "${v.likes}", "commentCount" to "${v.comments}"))
            }
            item
        }
        return Reply.json(obj("kind" to "youtube#videoListResponse", "items" to JSONArray(items)))
    }

    companion object {
        const val SCOPE = "https://www.googleapis.com/auth/youtube.readonly"
    }
}
