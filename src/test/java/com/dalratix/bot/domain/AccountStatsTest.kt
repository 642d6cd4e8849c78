package com.dalratix.bot.domain

import androidx.test.core.app.ApplicationProvider
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.stubs.InstagramStandIn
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
    fun instagramRefusesAnotherToken() = InstagramStandIn().use { ig ->
        ig.token = "ig-token"
        store.instagramToken = "outro"
        val refused = runCatching { runBlocking { InstagramRepository(store).summaryText() } }
        assertTrue(refused.isFailure)
    }

    @Test
    fun youtubeAsksToConnectAgainWhenTheTokenExpired() {
        store.youtubeAccessToken = AuthorizationClient.tokenFor(listOf("https://www.googleapis.com/auth/youtube.readonly"))
        store.youtubeTokenExpiresAt = 0
        assertTrue(runCatching { runBlocking { YouTubeRepository(store).summaryText() } }.exceptionOrNull()!!.message!!.contains("expirada"))
    }
}
