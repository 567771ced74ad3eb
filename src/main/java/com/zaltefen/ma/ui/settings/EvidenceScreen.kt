/*
 * Shows the evidence page: an introduction, then one entry per source in the exercise library with
 * its title, publisher, strength and note. Tapping an entry opens its link in the browser through
 * the platform URI handler.
 */
package com.zaltefen.ma.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaltefen.ma.R
import com.zaltefen.ma.data.ExerciseRepository
import com.zaltefen.ma.ui.components.MaPage

@Composable
fun EvidenceScreen(exercises: ExerciseRepository, back: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    MaPage(stringResource(R.string.about_evidence)) {
        SettingsBack(back)
        Text(stringResource(R.string.about_evidence_intro))
        exercises.evidence.forEach { item ->
            // An unknown strength value is shown as stored.
            val strength = when (item.strength) {
                "expert" -> stringResource(R.string.about_strength_expert)
                "moderate" -> stringResource(R.string.about_strength_moderate)
                "strong" -> stringResource(R.string.about_strength_strong)
                else -> item.strength
            }
            Column(
                modifier = Modifier.fillMaxWidth().clickable { uriHandler.openUri(item.url) },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(item.title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                Text(item.publisher + " · " + strength, style = MaterialTheme.typography.labelMedium)
                Text(item.note)
            }
        }
    }
}
