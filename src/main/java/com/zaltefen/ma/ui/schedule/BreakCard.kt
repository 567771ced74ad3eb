/*
 * Fills one break kind's card on the Schedule screen: its title, the enabled switch, steppers for
 * interval and duration, and the strict switch. The enabled switch is written straight to the
 * settings, the steppers only edit the caller's drafts, and the strict switch asks first by
 * setting strictKindState, which opens the caller's confirmation dialog.
 */
package com.zaltefen.ma.ui.schedule

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.core.model.Schedule
import com.zaltefen.ma.core.model.SettingsValidator
import com.zaltefen.ma.ui.components.MaStepper

/**
 * schedule is the edited copy for kind: interval and duration are the drafts, enabled and strict
 * the stored values. Only the holders of kind are written; the other kind's are passed but unused.
 */
@Composable
internal fun BreakCard(
    kind: BreakKind,
    schedule: Schedule,
    model: ScheduleViewModel,
    microIntervalState: MutableIntState,
    longIntervalState: MutableIntState,
    microDurationState: MutableIntState,
    longDurationState: MutableIntState,
    state: EngineState,
    strictKindState: MutableState<BreakKind?>,
) {
    val micro = kind == BreakKind.MICRO
    val intervalState = if (micro) microIntervalState else longIntervalState
    val durationState = if (micro) microDurationState else longDurationState
    // Tags such as "micro-interval" and "long-duration" name each stepper's value button.
    val name = kind.name.lowercase()
    Text(stringResource(if (micro) R.string.schedule_micro else R.string.schedule_long), style = MaterialTheme.typography.titleMedium)
    MaSwitch(
        label = stringResource(R.string.schedule_enabled),
        checked = schedule.enabled,
        change = { on -> model.changePlan(kind) { it.copy(enabled = on) } },
    )
    // The interval must leave room for the edited duration plus the gap the validator requires.
    MaStepper(
        label = R.string.schedule_interval,
        value = schedule.intervalSec,
        interval = true,
        min = SettingsValidator.minimumInterval(schedule.durationSec),
        tag = "$name-interval",
        update = { intervalState.intValue = it },
    )
    // duration(0) gives the shortest duration the validator allows.
    MaStepper(
        label = R.string.schedule_duration,
        value = schedule.durationSec,
        interval = false,
        min = SettingsValidator.duration(0),
        tag = "$name-duration",
        update = { durationState.intValue = it },
    )
    // checked is the stored value, so a tap never writes it; it opens the confirmation for this
    // kind. The switch is locked while a break is running.
    MaSwitch(
        label = stringResource(R.string.schedule_strict),
        checked = schedule.strict,
        enabled = state.currentBreak == null,
        modifier = Modifier.testTag("strict_toggle_$name"),
        change = { strictKindState.value = kind },
    )
}
