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
internal fun presetChips(
    presets: List<Pair<Int, List<Int>>>,
    current: List<Int>,
    miState: MutableIntState,
    mdState: MutableIntState,
    liState: MutableIntState,
    ldState: MutableIntState,
) {
    for ((label, values) in presets) {
        FilterChip(
            selected = values == current,
            onClick = {
                miState.intValue = values[0]
                mdState.intValue = values[1]
                liState.intValue = values[2]
                ldState.intValue = values[3]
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
