package com.dalratix.bot.domain

import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.stubs.InstagramStandIn
import com.dalratix.bot.stubs.YouTubeStandIn
import com.google.android.gms.auth.api.identity.AuthorizationClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountStatsTest {
    private val store = AppStore(ApplicationProvider.getApplicationContext())

    @Test
    fun instagramProfileAndPosts() = InstagramStandIn().use { ig ->
        ig.token = "ig-token"
        ig.account = InstagramStandIn.Account("1", "dalra", 1200, 80, listOf(InstagramStandIn.Post("p1", "Praia", 300, 12)))
        store.instagramToken = "ig-token"
        val text = runBlocking { InstagramRepository(store).summaryText() }
        assertTrue(text, text.contains("@dalra") && text.contains("1200") && text.contains("Praia"))
        store.instagramToken = "outro"
        val refused = runCatching { runBlocking { InstagramRepository(store).summaryText() } }
        assertTrue(refused.isFailure)
    }

    @Test
    fun youtubeChannelAndVideos() = YouTubeStandIn().use { yt ->
        yt.channel = YouTubeStandIn.Channel("UCabc", "Canal Dalra", 5000, 90000, listOf(YouTubeStandIn.Video("v1", "Primeiro vídeo", 700, 50)))
        store.youtubeAccessToken = AuthorizationClient.tokenFor(listOf("https://www.googleapis.com/auth/youtube.readonly"))
        store.youtubeTokenExpiresAt = System.currentTimeMillis() + 60_000
        val text = runBlocking { YouTubeRepository(store).summaryText() }
        assertTrue(text, text.contains("Canal Dalra") && text.contains("Primeiro vídeo"))
        store.youtubeTokenExpiresAt = 0
        assertTrue(runCatching { runBlocking { YouTubeRepository(store).summaryText() } }.exceptionOrNull()!!.message!!.contains("expirada"))
    }
}
