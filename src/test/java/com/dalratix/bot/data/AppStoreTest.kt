package com.dalratix.bot.data

import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    private val store = AppStore(ApplicationProvider.getApplicationContext())

    @Test
    fun profilesStayApartAndComeBack() {
        store.continueAsGuest()
        store.setApiKey("GROQ", "guest-key")
        // The first login takes what the guest filled in.
        assertFalse(store.loginToAccount("Google", "ana@gmail.com", "Ana"))
        assertEquals("guest-key", store.apiKey("GROQ"))
        assertEquals("Ana", store.displayName)
        store.appLanguage = "en-US"

        store.logout()
        assertFalse(store.hasChosenEntry)
        // Another new account starts empty: accounts never mix.
        assertFalse(store.loginToAccount("Facebook", "bia", "Bia"))
        assertEquals("", store.apiKey("GROQ"))
        assertEquals("pt-BR", store.appLanguage)
        store.setApiKey("GROQ", "bia-key")

        assertTrue(store.loginToAccount("Google", "ana@gmail.com", null))
        assertEquals("guest-key", store.apiKey("GROQ"))
        assertEquals("en-US", store.appLanguage)
        assertEquals("Google", store.sessionMethod)

        // The guest's data moved to Ana's account, so the guest profile is empty again.
        store.continueAsGuest()
        assertTrue(store.isGuest())
        assertEquals("", store.apiKey("GROQ"))
        assertTrue(store.loginToAccount("Facebook", "bia", null))
        assertEquals("bia-key", store.apiKey("GROQ"))
    }

    @Test
    fun passwordAccountsKeepOnlyAHash() {
        assertFalse(store.passwordUserExists("ana@gmail.com"))
        store.registerPasswordUser("ana@gmail.com", "segredo1")
        assertTrue(store.passwordUserExists(" Ana@Gmail.com"))
        assertTrue(store.checkPasswordUser("ana@gmail.com", "segredo1"))
        assertFalse(store.checkPasswordUser("ana@gmail.com", "segredo2"))
        assertFalse(store.checkPasswordUser("bia@gmail.com", "segredo1"))
        val prefs = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences("dalratix_store", 0).all.values.joinToString()
        assertFalse(prefs.contains("segredo1"))
    }

    @Test
    fun backupOpensOnlyWithItsPassword() {
        store.continueAsGuest()
        store.setApiKey("CLAUDE", "sk-ant-1")
        store.wakeName = "Lumi"
        store.saveMemories(listOf(MemoryItem(text = "gosto de café")))
        val blob = store.exportEncryptedBackup("senha-forte")
        assertFalse(blob.contains("sk-ant-1"))

        store.deleteCurrentProfileData()
        assertEquals("", store.apiKey("CLAUDE"))
        // As on another phone, whose keystore lacks this one's key: the backup carries the values themselves.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.run { aliases().toList().forEach(::deleteEntry) }
        assertNotNull(store.importEncryptedBackup(blob, "errada"))
        assertEquals("", store.apiKey("CLAUDE"))
        assertNotNull(store.importEncryptedBackup("não é backup", "senha-forte"))

        assertNull(store.importEncryptedBackup(blob, "senha-forte"))
        assertEquals("sk-ant-1", store.apiKey("CLAUDE"))
        assertEquals("Lumi", store.wakeName)
        assertEquals("gosto de café", store.loadMemories().single().text)
    }

    @Test
    fun savedModelsAreCleanedAndMigrated() {
        store.setModel("GEMINI", " \"models/gemini-1.5-flash\" ")
        assertEquals(LlmProvider.GEMINI.defaultModel, store.model("GEMINI", "x"))
        store.setModel("GROQ", "models/llama-4-scout ")
        assertEquals("llama-4-scout", store.model("GROQ", "x"))
        store.setModel("GROQ", "  ")
        assertEquals("x", store.model("GROQ", "x"))
        assertNull(AppStore.retiredReplacement("CHATGPT", "gpt-4o-mini"))
    }
}
