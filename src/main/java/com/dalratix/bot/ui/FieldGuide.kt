package com.dalratix.bot.ui

// Card do guia de campo; quando há "url", buttonLabel é o rótulo do botão que abre esse endereço.
data class FieldGuide(
    val text: String,
    val url: String? = null,
    val buttonLabel: String = "Abrir site"
)
