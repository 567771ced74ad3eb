/*
 * Renders the schedule editor for micro and long breaks, where slider edits are held as local
 * drafts and written back only through the Apply button. Each draft is keyed on its stored value,
 * so a change in the stored settings replaces the draft with the new value. The edited copies are
 * checked by SettingsValidator before Apply is enabled, and both go to the view model in one call.
 * Changing a strict toggle opens a confirmation dialog first, and resetting cycles has its own
 * dialog that calls the engine directly.
 */
package com.zaltefen.ma.ui.schedule

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.SettingsValidator
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.components.MaPage

/**
 * Labelled switch row whose state description joins the label and the localized on or off word, so
 * accessibility services read both together.
 */
@Composable
fun MaSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    change: (Boolean) -> Unit,
) {
    val state = stringResource(if (checked) R.string.common_on else R.string.common_off)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the label all remaining width, which pushes the switch to the row's
        // end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = change,
            enabled = enabled,
            modifier = modifier.semantics { stateDescription = "$label · $state" },
        )
    }
}

/**
 * Screen for editing break timing and strict mode; settings and state come from the caller, so the
 * toggles and dialogs always show the stored values, not local copies.
 */
@Composable
fun ScheduleScreen(app: AppContainer, settings: MaSettings, state: EngineState) {
    // Keying rememberSaveable on the stored value keeps the draft across recreation, but discards
    // it and starts again from the new value whenever the stored interval changes.
    var microInterval by androidx.compose.runtime.saveable.rememberSaveable(settings.micro.intervalSec) {
        mutableIntStateOf(settings.micro.intervalSec)
    }
    var microDuration by androidx.compose.runtime.saveable.rememberSaveable(settings.micro.durationSec) {
        mutableIntStateOf(settings.micro.durationSec)
    }
    var longInterval by androidx.compose.runtime.saveable.rememberSaveable(settings.long.intervalSec) {
        mutableIntStateOf(settings.long.intervalSec)
    }
    var longDuration by androidx.compose.runtime.saveable.rememberSaveable(settings.long.durationSec) {
        mutableIntStateOf(settings.long.durationSec)
    }
    // A non-null kind means the strict confirmation dialog for that kind is open; plain remember
    // means a recreation closes it, unlike the slider drafts.
    var strictKind by remember { mutableStateOf<BreakKind?>(null) }
    var confirmReset by remember { mutableStateOf(false) }
    // Copying the stored schedule keeps every field but the two edited ones, including strict, at
    // its stored value.
    val microEdit = settings.micro.copy(intervalSec = microInterval, durationSec = microDuration)
    val longEdit = settings.long.copy(intervalSec = longInterval, durationSec = longDuration)
    // Apply needs both schedules valid, so one bad value blocks the whole batch.
    val valid = SettingsValidator.isValid(microEdit) && SettingsValidator.isValid(longEdit)
    // The factory lambda runs only when no ScheduleViewModel exists yet for this owner; later
    // recompositions get the same instance.
    val viewModel: ScheduleViewModel = viewModel { ScheduleViewModel(app) }

    MaPage(title = stringResource(R.string.schedule_title)) {
        maColumn(padding = 0.dp) {
            ScheduleTimeline(settings)
            Card(Modifier.fillMaxWidth()) {
                maColumn {
                    Text(stringResource(R.string.schedule_micro_subtitle), style = MaterialTheme.typography.titleMedium)
                    SliderRow(
                        stringResource(R.string.settings_micro_interval_label),
                        microInterval,
                        1..30,
                        null,
                        R.string.settings_unit_minutes,
                    ) { microInterval = it }
                    SliderRow(
                        stringResource(R.string.settings_micro_duration_label),
                        microDuration,
                        1..10,
                        null,
                        R.string.settings_unit_seconds,
                    ) {
                        microDuration = it
                    }
                    // Disabled while a break is running; the notice at the bottom of the column
                    // explains the lock.
                    MaSwitch(
                        label = stringResource(R.string.break_strict_label),
                        checked = settings.micro.strict,
                        enabled = state.currentBreak == null,
                        modifier = Modifier.testTag("strict_toggle_micro"),
                    ) {
                        // checked is the stored value, so a tap normally reports its opposite and
                        // opens the dialog; for example, stored false and a tap giving true sets
                        // strictKind to MICRO. Only a value equal to the stored one is written
                        // straight away.
                        if (it == settings.micro.strict) viewModel.setStrict(BreakKind.MICRO, it)
                        else strictKind = BreakKind.MICRO
                    }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                maColumn {
                    Text(stringResource(R.string.schedule_long_subtitle), style = MaterialTheme.typography.titleMedium)
                    // The long interval range starts at 2 rather than 1.
                    SliderRow(
                        stringResource(R.string.settings_long_interval_label),
                        longInterval,
                        2..120,
                        null,
                        R.string.settings_unit_minutes,
                    ) { longInterval = it }
                    SliderRow(
                        stringResource(R.string.settings_long_duration_label),
                        longDuration,
                        1..15,
                        null,
                        R.string.settings_unit_minutes,
                    ) {
                        longDuration = it
                    }
                    MaSwitch(
                        label = stringResource(R.string.break_strict_label),
                        checked = settings.long.strict,
                        enabled = state.currentBreak == null,
                        modifier = Modifier.testTag("strict_toggle_long"),
                    ) {
                        // Same rule as the micro toggle: only a change from the stored value goes
                        // through the confirmation dialog.
                        if (it == settings.long.strict) viewModel.setStrict(BreakKind.LONG, it)
                        else strictKind = BreakKind.LONG
                    }
                }
            }
            // Sends both edited schedules in one call, so micro and long timing are applied
            // together.
            androidx.compose.material3.TextButton(
                onClick = { viewModel.applyTiming(microEdit, longEdit) },
                enabled = valid,
                modifier = Modifier.testTag("apply_schedule_button"),
            ) {
                Text(stringResource(R.string.action_apply_schedule))
            }
            // The error text shows whenever Apply is disabled, which tells the user why.
            if (!valid) {
                Text(stringResource(R.string.settings_invalid_schedule), color = MaterialTheme.colorScheme.error)
            }
            MaInlineNotice(
                text = stringResource(R.string.settings_auto_apply),
                modifier = Modifier.testTag("auto_apply_notice"),
            )
            androidx.compose.material3.TextButton(
                onClick = { confirmReset = true },
                modifier = Modifier.testTag("reset_cycles_button"),
            ) {
                Text(stringResource(R.string.action_reset_cycles))
            }
            if (state.currentBreak != null) Text(stringResource(R.string.schedule_strict_locked))
        }
    }

    // enable is the opposite of the stored strict flag, read on each recomposition; with long
    // strict stored as true, enable is false and the dialog shows the disable texts.
    strictKind?.let { kind ->
        val enable = !settings.schedule(kind).strict
        // Confirm is disabled if a break starts while the dialog is open, and tapping outside does
        // not close it, so only the buttons or back dismiss it.
        AlertDialog(
            onDismissRequest = { strictKind = null },
            title = {
                Text(
                    stringResource(
                        if (enable) R.string.schedule_strict_warning_title
                        else R.string.schedule_strict_off,
                    ),
                )
            },
            text = {
                Text(
                    stringResource(
                        if (enable) R.string.schedule_strict_warning_body
                        else R.string.schedule_strict_disable_body,
                    ),
                )
            },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    enabled = state.currentBreak == null,
                    onClick = {
                        viewModel.setStrict(kind, enable)
                        strictKind = null
                    },
                ) {
                    Text(
                        stringResource(
                            if (enable) R.string.schedule_strict_confirm_enable
                            else R.string.schedule_strict_confirm_disable,
                        ),
                    )
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { strictKind = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            properties = DialogProperties(dismissOnClickOutside = false),
        )
    }

    // Reset calls the engine held by app directly rather than the view model, and only after
    // confirmation.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text(stringResource(R.string.dialog_reset_cycles_title)) },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        app.engine.resetCycles()
                        confirmReset = false
                    },
                ) { Text(stringResource(R.string.action_reset_cycles)) }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(
                    onClick = { confirmReset = false },
                ) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}
