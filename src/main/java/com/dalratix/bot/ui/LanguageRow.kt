/*
 * Draws the settings card that summarizes the current language and the rows of the language
 * picker. The card falls back to an AppLanguages lookup by tag when no LanguageOption is given,
 * and it treats the tag "system" specially. A row applies its tag, closes the picker and shows a
 * toast when clicked. It marks itself with a check when its tag equals the current one.
 */
package com.dalratix.bot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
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

/**
 * This only draws content; the Row has no click modifier, so tapping has to be handled around it.
 */
@Composable
internal fun SettingsScreenLanguageCard(
    languageOptions: List<LanguageOption>,
    strings: AppStrings,
    currentLanguage: LanguageOption?,
    languageTag: String
) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Language, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // If currentLanguage is null, the name comes from AppLanguages.nativeName using the
            // raw tag.
            Text(currentLanguage?.nativeName ?: AppLanguages.nativeName(languageTag), fontWeight = FontWeight.SemiBold)
            // For any tag other than "system", a null currentLanguage leaves an empty name, so tag
            // "fr" reads " • fr".
            Text(
                text = if (languageTag == "system") AppLanguages.speechTag(languageTag) else "${currentLanguage?.portugueseName.orEmpty()} • $languageTag",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // This shows how many languages are offered, not the position of the selected one.
        Text(languageOptions.size.toString(), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        Icon(Icons.Default.ChevronRight, contentDescription = strings.chooseLanguage)
    }
}

/** A row of the language picker: choosing it applies the language and closes the picker. */
@Composable
internal fun LanguageRow(
    option: LanguageOption,
    languageTag: String,
    onLanguageChange: (String) -> Unit,
    context: android.content.Context,
    setShowLanguagePicker: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            onLanguageChange(option.tag)
            setShowLanguagePicker(false)
            android.widget.Toast.makeText(context, option.nativeName, android.widget.Toast.LENGTH_SHORT).show()
        }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight fills the free width, which pushes the check icon to the row's end.
        Column(Modifier.weight(1f)) {
            Text(option.nativeName, fontWeight = FontWeight.SemiBold)
            Text("${option.portugueseName} • ${option.tag}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The check appears only on an exact string match, so every row stays unchecked while the
        // tag is "system", unless an option uses that tag.
        if (option.tag == languageTag) Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}
