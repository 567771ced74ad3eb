/*
 * Shows the general settings page: preference switches, a notification section, and a
 * background-delivery section with permission and restriction status. The permission flags are
 * held in remembered state and read again on every resume, so coming back from a system settings
 * page opened by one of the buttons redraws the new status. Each switch shows a value from the
 * settings parameter and writes through app.edit, so it flips only once the caller passes in the
 * updated settings. Delivery figures come from app.backgroundStatus, which is collected only while
 * the screen's lifecycle is active.
 */
package com.zaltefen.ma.ui.settings

import android.app.ActivityManager
import android.os.Build
import android.provider.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.util.notificationAllowed
import com.zaltefen.ma.core.util.openSystemSetting
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.engine.AlarmScheduler
import com.zaltefen.ma.ui.components.MaPage
import com.zaltefen.ma.ui.schedule.MaSwitch

/**
 * General settings, with the permission and background delivery status refreshed on resume.
 */
@Composable
fun GeneralScreen(
    app: AppContainer,
    settings: MaSettings,
    back: () -> Unit,
    display: () -> Unit,
    idle: () -> Unit,
) {
    val context = LocalContext.current
    // remember alone would freeze the value from the first composition, so the resume effect below
    // assigns it again.
    var notificationsGranted by remember { mutableStateOf(context.notificationAllowed()) }
    // A new AlarmScheduler is built only to read exactAllowed, both here and on each resume.
    var exactAlarmAllowed by remember { mutableStateOf(AlarmScheduler(context).exactAllowed) }
    var overlayAllowed by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    val activityManager = context.getSystemService(ActivityManager::class.java)
    // isBackgroundRestricted exists only from API 28 (P). The && short-circuits, so on older
    // devices the property is never read, the flag stays false and the restricted warning never
    // appears.
    var backgroundRestricted by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                activityManager.isBackgroundRestricted,
        )
    }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and keeps
    // the last value it received.
    val backgroundStatus by app.backgroundStatus.collectAsStateWithLifecycle()
    // This fires on every resume, including the first one, so each status is read right after the
    // user leaves a system settings page.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        notificationsGranted = context.notificationAllowed()
        exactAlarmAllowed = AlarmScheduler(context).exactAllowed
        overlayAllowed = Settings.canDrawOverlays(context)
        backgroundRestricted =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                activityManager.isBackgroundRestricted
    }

    MaPage(stringResource(R.string.settings_general)) {
        SettingsBack(back)
        OutlinedButton(onClick = display) { Text(stringResource(R.string.settings_display)) }

        // edit receives the current settings and copies them with only this field replaced,
        // leaving the other preferences as they were.
        MaSwitch(stringResource(R.string.settings_start_on_open), settings.startSessionOnOpen) {
            app.edit { s -> s.copy(startSessionOnOpen = it) }
        }
        MaSwitch(stringResource(R.string.settings_keep_screen_on), settings.keepScreenOn) {
            app.edit { s -> s.copy(keepScreenOn = it) }
        }
        OutlinedButton(onClick = idle) { Text(stringResource(R.string.settings_idle)) }

        Text(stringResource(R.string.settings_notifications), style = MaterialTheme.typography.titleMedium)
        MaSwitch(stringResource(R.string.settings_notif_enabled), settings.notifications) {
            app.edit { s -> s.copy(notifications = it) }
        }
        Text(
            if (notificationsGranted) stringResource(R.string.permissions_granted)
            else stringResource(R.string.permissions_ungranted),
        )
        TextButton(onClick = {
            context.openSystemSetting(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        }) { Text(stringResource(R.string.settings_grant)) }

        Text(
            stringResource(R.string.settings_background_check),
            style = MaterialTheme.typography.titleMedium,
        )
        // Both numbers are passed to the format string as plain toString text, with no unit
        // conversion, so a 1500 ms gap shows as "1500".
        Text(
            stringResource(
                R.string.settings_background_gap,
                backgroundStatus.longestTickGapMs.toString(),
                backgroundStatus.alarmDeliveries.toString(),
            ),
        )
        // The delay line is shown only when lastAlarmDelayMs is non-null.
        backgroundStatus.lastAlarmDelayMs?.let {
            Text(stringResource(R.string.settings_background_alarm_delay, it.toString()))
        }
        // The delivery line is shown only when overlayAttached is non-null. reminderPosted is
        // tested with == true, so both null and false show as off.
        backgroundStatus.overlayAttached?.let { overlay ->
            Text(
                stringResource(
                    R.string.settings_background_delivery,
                    stringResource(if (overlay) R.string.common_on else R.string.common_off),
                    stringResource(
                        if (backgroundStatus.reminderPosted == true) R.string.common_on
                        else R.string.common_off,
                    ),
                ),
            )
        }
        Text(
            stringResource(R.string.onboarding_permission_overlay) + " · " +
                stringResource(
                    if (overlayAllowed) R.string.permissions_granted
                    else R.string.permissions_ungranted,
                ),
        )
        // The grant button appears only while permission is missing. After the user grants it and
        // returns, the resume effect sets the flag and the button is removed.
        if (!overlayAllowed) {
            TextButton(onClick = {
                context.openSystemSetting(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    packageUri = true,
                )
            }) { Text(stringResource(R.string.settings_grant)) }
        }
        if (backgroundRestricted) {
            Text(stringResource(R.string.settings_background_restricted))
            TextButton(onClick = {
                context.openSystemSetting(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    packageUri = true,
                )
            }) { Text(stringResource(R.string.settings_grant)) }
        }

        // The exact-alarm row and its Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM button are
        // shown only on API 31 (S) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Text(
                stringResource(R.string.settings_exact_alarm) + " · " +
                    stringResource(
                        if (exactAlarmAllowed) R.string.permissions_granted
                        else R.string.permissions_ungranted,
                    ),
            )
            if (!exactAlarmAllowed) {
                TextButton(onClick = {
                    context.openSystemSetting(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        packageUri = true,
                    )
                }) { Text(stringResource(R.string.settings_grant)) }
            }
        }
    }
}
