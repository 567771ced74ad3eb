/*
 * Renders the settings page for pausing when idle. It has a main switch, a dependent switch for
 * counting time in other apps, a threshold chooser and a collapsible list of launchable apps that
 * can be marked as content apps. Every control writes through app.edit with a copied settings
 * value. The page itself keeps only UI state: whether usage access is granted and whether the
 * picker is open. The app list is queried off the main thread only after the picker is shown, and
 * each row caches its label and icon per entry.
 */
package com.zaltefen.ma.ui.settings

import android.content.Intent
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.util.currentLocale
import com.zaltefen.ma.core.util.openSystemSetting
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.engine.hasUsageAccess
import com.zaltefen.ma.ui.components.MaPage
import com.zaltefen.ma.ui.schedule.MaSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Packages tagged as recommended in the content-app picker. */
private val recommended = setOf(
    "com.amazon.kindle", "com.google.android.apps.books", "com.flyersoft.moonreader",
    "com.google.android.youtube", "com.netflix.mediaclient", "tv.danmaku.bili",
)

/**
 * The settings parameter supplies the current values only; changes go out through app.edit, so the
 * switches move only when the caller passes updated settings.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IdleScreen(app: AppContainer, settings: MaSettings, back: () -> Unit) {
    val context = LocalContext.current
    val locale = currentLocale()
    // Remember keeps this first check across recompositions, so it would go stale without the
    // resume check below.
    var allowed by remember { mutableStateOf(hasUsageAccess(context)) }
    var showApps by remember { mutableStateOf(false) }

    // Coming back from the usage-access system page resumes this screen, so checking again here
    // hides the warning as soon as access is granted.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { allowed = hasUsageAccess(context) }

    // Only reads the installed apps when the picker is opened.
    val packages by produceState(initialValue = emptyList<ResolveInfo>(), showApps) {
        // The producer restarts whenever showApps changes. Closing the picker leaves the previous
        // list in place, and reopening it queries again.
        if (showApps) value = withContext(Dispatchers.IO) {
            // With flags 0 this returns every launcher activity, so an app with two launcher
            // entries shows two rows that toggle the same package.
            context.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                0,
            )
        }
    }

    MaPage(stringResource(R.string.settings_idle)) {
        SettingsBack(back)
        MaSwitch(
            stringResource(R.string.settings_idle),
            settings.idlePauseEnabled,
            change = { on -> app.edit { it.copy(idlePauseEnabled = on) } },
        )
        Text(stringResource(R.string.settings_idle_body))

        // "Count other apps" is a sub-option of IdlePause: it is only enabled while pausing is enabled.
        MaSwitch(
            stringResource(R.string.settings_idle_other_apps),
            settings.idlePauseInOtherApps,
            enabled = settings.idlePauseEnabled,
            change = { on -> app.edit { it.copy(idlePauseInOtherApps = on) } },
        )
        // Without usage access, warn and link to the system settings.
        if (!allowed && settings.idlePauseInOtherApps) {
            Text(stringResource(R.string.settings_idle_restricted))
            TextButton(onClick = { context.openSystemSetting(Settings.ACTION_USAGE_ACCESS_SETTINGS) }) {
                Text(stringResource(R.string.settings_grant))
            }
        }

        Text(stringResource(R.string.settings_idle_threshold))
        // Options wrap onto new lines with 8dp between them horizontally.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IdleThresholdOptions(settings, app, locale)
        }

        OutlinedButton(onClick = { showApps = !showApps }) {
            Text(stringResource(R.string.settings_content_apps))
        }
        if (showApps) {
            Text(stringResource(R.string.settings_content_apps_body))
            packages.forEach { info ->
                val packageName = info.activityInfo.packageName
                // Keyed on the entry, so the package manager is asked for the label and icon once
                // per app rather than on every recomposition.
                val label = remember(info) { info.loadLabel(context.packageManager).toString() }
                val icon = remember(info) {
                    // The icon is rasterized at 48 by 48 pixels and then drawn at 24dp.
                    info.loadIcon(context.packageManager).toBitmap(48, 48).asImageBitmap()
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Image(
                        bitmap = icon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                    // Recommended packages get a suffix on their label; other packages get an
                    // empty string.
                    val tag = if (packageName in recommended) {
                        " · " + stringResource(R.string.settings_recommended)
                    } else {
                        ""
                    }
                    MaSwitch(
                        label + tag,
                        settings.contentApps.contains(packageName),
                        change = { on ->
                            app.edit {
                                // Builds the new collection from the value handed to the edit
                                // lambda, not from the settings parameter, so the toggle applies
                                // to the latest stored settings.
                                it.copy(contentApps = if (on) it.contentApps + packageName else it.contentApps - packageName)
                            }
                        },
                    )
                }
            }
        }
    }
}
