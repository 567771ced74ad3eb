/*
 * Draws the Schedule screen's preset chips. Each preset holds micro interval, micro duration, long
 * interval and long duration in seconds; its chip is selected while the four edited values equal
 * it, and a tap writes all four into the caller's holders. When the edited values match no preset,
 * a selected custom chip says so.
 */
package com.zaltefen.ma.ui.schedule

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource

import com.zaltefen.ma.R

@Composable
internal fun PresetChips(
    presets: List<Pair<Int, List<Int>>>,
    current: List<Int>,
    microIntervalState: MutableIntState,
    microDurationState: MutableIntState,
    longIntervalState: MutableIntState,
    longDurationState: MutableIntState,
) {
    for ((label, values) in presets) {
        FilterChip(
            selected = values == current,
            onClick = {
                microIntervalState.intValue = values[0]
                microDurationState.intValue = values[1]
                longIntervalState.intValue = values[2]
                longDurationState.intValue = values[3]
            },
            label = { Text(stringResource(label)) },
        )
    }
    // The custom chip only reports that the values are hand-picked, so tapping it changes nothing.
    if (presets.none { it.second == current }) {
        FilterChip(
            selected = true,
            onClick = {},
            label = { Text(stringResource(R.string.schedule_preset_custom)) },
        )
    }
}
