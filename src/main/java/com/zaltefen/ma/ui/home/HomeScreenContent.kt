/*
 * Draws the home screen body inside the caller's column, top to bottom: notification banner,
 * status chip, countdown ring, stop warning, session and break buttons, today's stats and a stop
 * link. It keeps no state of its own. It reads the engine state and settings it is given and hands
 * actions to HomeViewModel. The three MutableState parameters are owned by the caller; this code
 * only reads the notification flag and flips the explain and stop-dialog flags.
 */
package com.zaltefen.ma.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.data.StatsSummary
import com.zaltefen.ma.ui.components.MaCard
import com.zaltefen.ma.ui.components.MaRing
import com.zaltefen.ma.ui.stats.DailyStats
import com.zaltefen.ma.ui.theme.MaColors
import java.util.Locale

@Composable
internal fun ColumnScope.HomeScreenContent(
    settings: MaSettings,
    strict: Boolean,
    idle: Boolean,
    state: EngineState,
    model: HomeViewModel,
    context: Context,
    kind: BreakKind?,
    stats: StatsSummary,
    notificationAllowedState: MutableState<Boolean>,
    app: AppContainer,
    explainState: MutableState<Boolean>,
    colors: MaColors,
    locale: Locale,
    showStopState: MutableState<Boolean>,
) {
    // The banner needs both conditions: notifications are denied and the user has not already
    // dismissed the banner in settings.
    if (!notificationAllowedState.value && !settings.dismissedNotificationBanner) {
        MaCard {
            Text(stringResource(R.string.home_notif_banner))
            TextButton(onClick = { dismissNotificationBanner(app) }) {
                Text(stringResource(R.string.common_not_now))
            }
        }
    }

    // The order sets precedence: strict wins over idle, and idle wins over running. A session that
    // is strict and idle at once therefore shows the strict status.
    val statusRes =
        if (strict) R.string.home_status_strict
        else if (idle) R.string.home_status_idle
        else if (state.session == SessionState.RUNNING) R.string.home_status_running
        else R.string.home_status_paused
    // Remembering the lambda gives the chip the same instance on every recomposition. It reads
    // explainState when clicked, so the toggle always flips the current value.
    val toggleExplain = remember { { explainState.value = !explainState.value } }
    AssistChip(
        onClick = toggleExplain,
        label = { Text(stringResource(statusRes)) },
        leadingIcon = if (strict) { { Icon(Icons.Filled.Lock, null, Modifier.size(AssistChipDefaults.IconSize)) } } else null,
    )

    // Any state that is not strict shows the idle body, including running and paused.
    if (explainState.value) {
        Text(
            when {
                strict -> stringResource(R.string.schedule_strict_note)
                else -> stringResource(R.string.home_idle_body)
            },
        )
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (kind != null) {
            // Ring progress is the share of the interval still left. For example, 90 of 300
            // seconds gives 0.3. The label prints 90 seconds as "1:30" using the given locale.
            val remaining = state.remaining(kind)
            val total = settings.schedule(kind).intervalSec
            val ringColor = if (kind == BreakKind.MICRO) colors.micro else colors.accent
            MaRing(
                progress = remaining.toFloat() / total,
                color = ringColor,
                ringSize = 232.dp,
                disabled = settings.reduceMotion,
                dashed = idle,
                content = {
                    Text(
                        if (idle) "∞" else String.format(locale, "%d:%02d", remaining / 60, remaining % 60),
                        style = MaterialTheme.typography.displayLarge,
                    )
                },
            )
            // Idle takes precedence over the break kind for the caption under the ring.
            Text(
                stringResource(
                    when {
                        idle -> R.string.home_idle_title
                        kind == BreakKind.MICRO -> R.string.home_until_micro
                        else -> R.string.home_until_long
                    },
                ),
            )
        } else {
            Text(stringResource(R.string.home_no_schedule))
        }
        // This line sits outside the kind check, so it appears even when no schedule exists.
        if (idle) {
            Text(stringResource(R.string.home_idle_body))
        }
    }

    MaCard {
        Text(stringResource(R.string.home_stop_warning))
    }

    // The button is disabled only while the current break is strict. With no break, the Elvis
    // fallback leaves it enabled.
    val sessionBtnEnabled = !(state.currentBreak?.strict ?: false)
    Button(
        onClick = remember(model, context) { { model.sessionControl(context) } },
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("session-control"),
        enabled = sessionBtnEnabled,
    ) {
        // The label follows HomeViewModel.sessionControl: a running session offers pause, a paused
        // one offers resume, and a stopped one offers start.
        Text(
            when {
                state.session == SessionState.RUNNING -> stringResource(R.string.home_pause)
                state.session != SessionState.STOPPED -> stringResource(R.string.home_resume)
                else -> stringResource(R.string.home_start)
            },
        )
    }

    // With no scheduled kind, a manual break defaults to MICRO. Keying remember on kind rebuilds
    // the lambda when the kind changes.
    OutlinedButton(
        onClick = remember(model, context, kind) { { model.takeBreak(context, kind ?: BreakKind.MICRO) } },
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = state.currentBreak == null,
    ) {
        Text(stringResource(R.string.home_break_now))
    }

    Text(stringResource(R.string.stats_today), style = MaterialTheme.typography.titleLarge)
    DailyStats(day = stats.today, compact = true)

    // The stop link appears only while a session exists and no break is active. Clicking it just
    // sets showStopState; showing the dialog is left to whoever observes that state.
    if (state.session != SessionState.STOPPED && state.currentBreak == null) {
        val showStopDialog = remember { { showStopState.value = true } }
        TextButton(onClick = showStopDialog) {
            Text(stringResource(R.string.break_end_session), color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Hides the notification banner for good by storing its dismissal in settings. */
private fun dismissNotificationBanner(app: AppContainer) {
    app.edit { it.copy(dismissedNotificationBanner = true) }
}
