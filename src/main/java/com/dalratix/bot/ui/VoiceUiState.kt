/*
 * Four display states for a voice interaction, from idle to speaking.
 */
package com.dalratix.bot.ui

enum class VoiceUiState { IDLE, LISTENING, PROCESSING, SPEAKING }
