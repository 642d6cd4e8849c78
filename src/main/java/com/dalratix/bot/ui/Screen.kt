package com.dalratix.bot.ui

/** The screens of the app shell; DalratixApp keeps the current one. */
enum class Screen { CHAT, VOICE, SETTINGS, FILE_LIBRARY, MUSIC, CAPABILITIES }
