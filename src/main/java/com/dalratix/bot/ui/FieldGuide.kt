package com.dalratix.bot.ui

// Card do guia de campo; quando há "url", urlLabel é o rótulo do botão que abre esse endereço.
data class FieldGuide(
    val text: String,
    val url: String? = null,
    val urlLabel: String = "Abrir site"
)
