/*
 * Language entry whose four names are joined and normalized once into searchText for matching.
 */
package com.dalratix.bot.data

data class LanguageOption(
    val tag: String,
    val nativeName: String,
    val portugueseName: String,
    val englishName: String
) {
    val searchText: String =
        normalizeForSearch("$tag $nativeName $portugueseName $englishName")
}
