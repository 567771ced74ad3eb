/*
 * Lays out the Schedule screen's editing column: preset chips, one card per break kind, a save
 * button, the pre-notice switch, a reset button and closing notes. The edited values live in
 * caller-owned holders (four MutableIntStates, strictKindState, resetState). Presets and cards
 * write through those holders, and the finished micro and long schedules arrive as constructor
 * values. Reset only sets resetState for the caller to act on, and it is disabled while
 * state.currentBreak is non-null.
 */
package com.zaltefen.ma.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.Schedule
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.components.MaCard

// The Schedule screen's content column, invoked with the ColumnScope of [ScheduleScreen].
internal class ScheduleScreenContent(
    private val micro: Schedule,
    private val longSchedule: Schedule,
    private val valid: Boolean,
    private val settings: MaSettings,
    private val model: ScheduleViewModel,
    private val app: AppContainer,
    private val state: EngineState,
    private val microIntervalState: MutableIntState,
    private val microDurationState: MutableIntState,
    private val longIntervalState: MutableIntState,
    private val longDurationState: MutableIntState,
    private val strictKindState: MutableState<BreakKind?>,
    private val resetState: MutableState<Boolean>
) {
    /**
     * As an operator extension on ColumnScope, this can only run where a ColumnScope receiver is
     * in scope, so the caller's Column lays out every child emitted here.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun ColumnScope.invoke() {
        // --- presets ---------------------------------------------------------------
        Text(stringResource(R.string.schedule_preset))
        // Each preset: micro interval, micro duration, long interval, long duration (seconds).
        val presets = listOf(
            R.string.schedule_preset_balanced to listOf(600, 20, 1800, 300),
            R.string.schedule_preset_eyes to listOf(300, 20, 1800, 300),
            R.string.schedule_preset_deep to listOf(1200, 30, 3600, 300),
        )
        // Holds the edited values in the same order as each preset's list, so a preset such as
        // 600, 20, 1800, 300 can be compared against it as a whole list.
        val current = listOf(
            microIntervalState.intValue, microDurationState.intValue,
            longIntervalState.intValue, longDurationState.intValue,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Gets the state holders so a chip can overwrite all four values, and the current list
            // to relate each chip to the edited values.
            PresetChips(presets, current, microIntervalState, microDurationState, longIntervalState, longDurationState)
        }

        // --- per-break values ------------------------------------------------------
        for (kind in BreakKind.entries) {
            // Every kind other than MICRO gets longSchedule.
            val schedule = if (kind == BreakKind.MICRO) micro else longSchedule
            // The holders go in as micro interval, long interval, micro duration, long duration,
            // which is not the presets' ordering.
            MaCard { BreakCard(kind, schedule, model, microIntervalState, longIntervalState, microDurationState, longDurationState, state, strictKindState) }
        }

        // --- save ------------------------------------------------------------------
        val changed = valid && (micro != settings.micro || longSchedule != settings.long)
        // Enabled only when the values are valid and at least one schedule differs from the stored
        // settings by !=. Picking values equal to the saved ones leaves it disabled.
        Button(
            onClick = { model.save(micro, longSchedule) },
            modifier = Modifier
                // Minimum interactive height for the save control.
                .fillMaxWidth().heightIn(min = 52.dp)
                .testTag("schedule-save"),
            enabled = changed,
        ) { Text(stringResource(R.string.common_save)) }

        // --- pre-notice ------------------------------------------------------------
        MaSwitch(
            label = stringResource(R.string.schedule_notice),
            checked = settings.preNotice,
            change = { value -> app.edit { it.copy(preNotice = value) } },
        )
        // Preference writes go through app.edit with a copy that changes only preNotice.
        Text(stringResource(R.string.schedule_notice_body))

        // --- reset -----------------------------------------------------------------
        OutlinedButton(
            onClick = { resetState.value = true },
            enabled = state.currentBreak == null,
        ) { Text(stringResource(R.string.schedule_reset_cycle)) }

        Text(stringResource(R.string.schedule_collision))
        Text(stringResource(R.string.schedule_strict_honesty))
    }
}
