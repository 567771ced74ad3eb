/*
 * Renders the schedule editor for micro and long breaks, where stepper and preset edits are held
 * as local drafts and written back only through the Save button. Each draft is keyed on its stored
 * value, so a change in the stored settings replaces the draft with the new value. The edited
 * copies are checked by SettingsValidator before Save is enabled, and both go to the view model
 * in one call. Changing a strict toggle opens a confirmation dialog first, and resetting cycles
 * has its own dialog that calls the engine directly.
 */
package com.zaltefen.ma.ui.schedule

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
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
    val microInterval = rememberSaveable(settings.micro.intervalSec) {
        mutableIntStateOf(settings.micro.intervalSec)
    }
    val microDuration = rememberSaveable(settings.micro.durationSec) {
        mutableIntStateOf(settings.micro.durationSec)
    }
    val longInterval = rememberSaveable(settings.long.intervalSec) {
        mutableIntStateOf(settings.long.intervalSec)
    }
    val longDuration = rememberSaveable(settings.long.durationSec) {
        mutableIntStateOf(settings.long.durationSec)
    }
    // A non-null kind means the strict confirmation dialog for that kind is open; plain remember
    // means a recreation closes it, unlike the drafts.
    val strictKind = remember { mutableStateOf<BreakKind?>(null) }
    val confirmReset = remember { mutableStateOf(false) }
    // Copying the stored schedule keeps every field but the two edited ones, including strict, at
    // its stored value.
    val microEdit = settings.micro.copy(intervalSec = microInterval.intValue, durationSec = microDuration.intValue)
    val longEdit = settings.long.copy(intervalSec = longInterval.intValue, durationSec = longDuration.intValue)
    // Save needs both schedules valid, so one bad value blocks the whole batch.
    val valid = SettingsValidator.isValid(microEdit) && SettingsValidator.isValid(longEdit)
    // The factory lambda runs only when no ScheduleViewModel exists yet for this owner; later
    // recompositions get the same instance.
    val viewModel: ScheduleViewModel = viewModel { ScheduleViewModel(app) }

    MaPage(title = stringResource(R.string.schedule_title)) {
        // The content lays out presets, the two break cards, Save, the pre-notice switch and the
        // reset button, writing through the draft and dialog holders above.
        with(
            ScheduleScreenContent(
                microEdit, longEdit, valid, settings, viewModel, app, state,
                microInterval, microDuration, longInterval, longDuration, strictKind, confirmReset,
            ),
        ) { invoke() }
    }

    // enable is the opposite of the stored strict flag, read on each recomposition; with long
    // strict stored as true, enable is false and the dialog shows the disable texts.
    strictKind.value?.let { kind ->
        val enable = !settings.schedule(kind).strict
        // Confirm is disabled if a break starts while the dialog is open, and tapping outside does
        // not close it, so only the buttons or back dismiss it.
        AlertDialog(
            onDismissRequest = { strictKind.value = null },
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
                TextButton(
                    enabled = state.currentBreak == null,
                    onClick = {
                        viewModel.setStrict(kind, enable)
                        strictKind.value = null
                    },
                ) { with(StrictLabel(enable)) { invoke() } }
            },
            dismissButton = {
                TextButton(onClick = { strictKind.value = null }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            properties = DialogProperties(dismissOnClickOutside = false),
        )
    }

    // Reset calls the engine held by app directly rather than the view model, and only after
    // confirmation.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            title = { Text(stringResource(R.string.schedule_reset_cycle)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        app.engine.resetCycles()
                        confirmReset.value = false
                    },
                ) { Text(stringResource(R.string.schedule_reset_cycle)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmReset.value = false },
                ) { Text(stringResource(R.string.common_cancel)) }
            },
        )
    }
}
