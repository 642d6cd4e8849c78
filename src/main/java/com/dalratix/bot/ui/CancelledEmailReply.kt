/*
 * Returns a fixed Portuguese notice that sending was cancelled and no email went out.
 */
package com.dalratix.bot.ui

private object CancelledEmailReply {
    suspend operator fun invoke(): String {
        return "Envio cancelado. Nenhum e-mail foi enviado."
    }
}
