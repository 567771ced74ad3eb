/*
 * The bodies of the onboarding steps that OnboardingPageContent places inside each MaPage, plus the
 * labels of the top-row text button and of a permission card's request button. The permission
 * step opens the system screen for each missing permission and runs the background check through
 * SessionService.verifySetup; its status line follows the shared verification state.
 */
package com.zaltefen.ma.ui.onboarding

import android.Manifest
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaltefen.ma.R
import com.zaltefen.ma.core.util.openSystemSetting
import com.zaltefen.ma.engine.SessionService
import com.zaltefen.ma.engine.SetupRequirements
import com.zaltefen.ma.engine.SetupVerificationStatus
import com.zaltefen.ma.ui.components.MaCard
import com.zaltefen.ma.ui.components.MaRing
import com.zaltefen.ma.ui.theme.LocalMaColors

/** A full accent ring around the app name, then the tagline and the welcome text. */
@Composable
internal fun WelcomePage() {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        MaRing(
            progress = 1f,
            color = LocalMaColors.current.accent,
            ringSize = 120.dp,
            disabled = false,
        ) { WelcomeRingLabel() }
    }
    Text(stringResource(R.string.app_tagline), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.onboarding_welcome_body))
}

/** One card per principle, in order. */
@Composable
internal fun PrinciplesPage() {
    listOf(
        R.string.onboarding_point1,
        R.string.onboarding_point2,
        R.string.onboarding_point3,
    ).forEach { point ->
        MaCard { Text(stringResource(point)) }
    }
}

@Composable
internal fun OnboardingLanguageContent(locale: String, changeLocale: (String) -> Unit) {
    Text(stringResource(R.string.onboarding_language_body))
    LanguageChoices(locale, changeLocale)
}

/**
 * Shows a card per permission and the background check. Requirements and usage are only read
 * here; OnboardingScreen refreshes them on resume and after the notification request.
 */
@Composable
internal fun OnboardingPermissionContent(
    permission: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requirements: MutableState<SetupRequirements>,
    usage: MutableState<Boolean>,
    verification: State<SetupVerificationStatus>,
) {
    Text(stringResource(R.string.onboarding_permissions_required))
    // The runtime request exists only from API 33; earlier, notifications are switched in the
    // app's notification settings.
    PermissionCard(
        R.string.onboarding_permission_notif,
        R.string.onboarding_permission_notif_body,
        requirements.value.notifications,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        else context.openSystemSetting(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
    }
    PermissionCard(
        R.string.onboarding_permission_overlay,
        R.string.onboarding_permission_overlay_body,
        requirements.value.overlay,
    ) { context.openSystemSetting(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri = true) }
    // Below API 31 exact alarms need no permission, so the card shows as granted with no button.
    PermissionCard(
        R.string.settings_exact_alarm,
        R.string.onboarding_exact_alarm_body,
        requirements.value.exactAlarm,
    ) { context.openSystemSetting(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri = true) }
    // Usage access is not part of the requirements, so it never blocks finishing.
    PermissionCard(
        R.string.onboarding_permission_usage,
        R.string.onboarding_permission_usage_body,
        usage.value,
    ) { context.openSystemSetting(Settings.ACTION_USAGE_ACCESS_SETTINGS) }
    MaCard {
        Text(
            stringResource(R.string.onboarding_background_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(stringResource(R.string.onboarding_background_instructions))
        Text(stringResource(R.string.onboarding_background_hint))
        OutlinedButton(onClick = { SessionService.verifySetup(context) }) {
            Text(stringResource(R.string.onboarding_background_test))
        }
        // No status line before the first run.
        when (verification.value) {
            SetupVerificationStatus.NOT_STARTED -> null
            SetupVerificationStatus.READY_TO_LEAVE,
            SetupVerificationStatus.RUNNING -> R.string.onboarding_background_running
            SetupVerificationStatus.PASSED -> R.string.onboarding_background_passed
            SetupVerificationStatus.FAILED -> R.string.onboarding_background_failed
        }?.let { Text(stringResource(it)) }
        // A failed check may come from the system stopping the app in the background, so the
        // battery note and a way to the app's settings follow it.
        if (verification.value == SetupVerificationStatus.FAILED) {
            Text(stringResource(R.string.onboarding_background_battery))
            TextButton(onClick = {
                context.openSystemSetting(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri = true)
            }) { Text(stringResource(R.string.onboarding_background_settings)) }
        }
    }
}

/** Label of the top-row button, which advances one page. */
@Composable
internal fun SkipIntroButtonContent() {
    Text(stringResource(R.string.onboarding_skip_intro))
}

/** Label of a permission card's request button. */
@Composable
internal fun RequestButtonContent() {
    Text(stringResource(R.string.common_allow))
}
