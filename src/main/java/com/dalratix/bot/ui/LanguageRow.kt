package com.dalratix.bot.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.LanguageOption

@Composable
internal fun LanguageRow(
    languageOptions: List<LanguageOption>,
    strings: AppStrings,
    currentLanguage: LanguageOption?,
    languageTag: String
) {
    // The weighted column takes the free width, which pushes the count and chevron to the row's
    // end.
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Language, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // With no matching option, the name comes from the raw tag through AppLanguages.
            Text(currentLanguage?.nativeName ?: AppLanguages.nativeName(languageTag), fontWeight = FontWeight.SemiBold)
            // For "system" the subtitle is the speech tag; otherwise a missing option leaves only
            // " • tag", e.g. " • pt-BR".
            Text(
                text = if (languageTag == "system") AppLanguages.speechTag(languageTag) else "${currentLanguage?.portugueseName.orEmpty()} • $languageTag",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // This is the number of available languages, not the selected one's position.
        Text(languageOptions.size.toString(), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        Icon(Icons.Default.ChevronRight, contentDescription = strings.chooseLanguage)
    }
}
