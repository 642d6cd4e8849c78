package com.dalratix.bot.ui

/**
 * Default value for [LocalAppStrings] when no provider has been set: the
 * Brazilian Portuguese bundle.
 */
internal object AppStringsLocalDefault : () -> AppStrings {
    /**
     * Each invoke calls appStringsForTag afresh, and this object holds no instance.
     */
    override fun invoke(): AppStrings = appStringsForTag("pt-BR")
}
