/*
 * Shows the about page: what the app is, who made it and what inspired it, the privacy, licence,
 * copyright and disclaimer texts, the installed version, and a button to the evidence page. The
 * page reads no settings and writes nothing.
 */
package com.zaltefen.ma.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaltefen.ma.R
import com.zaltefen.ma.core.util.installedVersion
import com.zaltefen.ma.ui.components.MaPage

/**
 * Takes no settings or container, only two callbacks: back goes to the shared back control and
 * openEvidence to the evidence button, so the caller owns all navigation.
 */
@Composable
fun AboutScreen(back: () -> Unit, openEvidence: () -> Unit) {
    // Everything in this lambda is passed to MaPage as its content, under the settings_about
    // title.
    MaPage(stringResource(R.string.settings_about)) {
        SettingsBack(back)
        Text(stringResource(R.string.about_description))

        Text(stringResource(R.string.about_made_by), style = MaterialTheme.typography.titleMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The seal is decorative: a null contentDescription leaves it out for screen readers,
            // and the three texts beside it carry the meaning.
            Image(painterResource(R.drawable.zaltefen_seal), contentDescription = null, modifier = Modifier.size(48.dp))
            Column {
                Text(stringResource(R.string.about_zaltefen), style = MaterialTheme.typography.bodyLarge)
                Text(stringResource(R.string.about_by))
                // Smaller type sets the role apart from the name above it.
                Text(stringResource(R.string.about_role), style = MaterialTheme.typography.bodySmall)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(R.drawable.beyond6m_about_icon), contentDescription = null, modifier = Modifier.size(48.dp))
            // weight(1f) gives the text the row width left after the 48 dp icon and the 12 dp gap,
            // so a long line wraps instead of running past the edge.
            Text(stringResource(R.string.about_inspired), modifier = Modifier.weight(1f))
        }

        Text(stringResource(R.string.about_privacy), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.about_privacy_body))
        Text(stringResource(R.string.about_licenses), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.about_license_body))

        // openEvidence is passed as onClick itself, so each tap calls it directly and no state is
        // kept here.
        OutlinedButton(onClick = openEvidence) { Text(stringResource(R.string.about_evidence)) }

        Text(stringResource(R.string.about_copyright), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.about_disclaimer), style = MaterialTheme.typography.bodySmall)
        // The line joins the localized label, a middle dot and installedVersion(), which is called
        // again on every recomposition of this page.
        Text(
            stringResource(R.string.settings_version) + " · " + installedVersion(),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
