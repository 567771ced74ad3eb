/*
 * Renders a labelled control for editing a value in seconds. Minus and plus buttons shift the
 * value by a step chosen from its size, pass the result through a validator function and then call
 * update. Tapping the formatted value opens a bottom sheet where seconds can be typed directly.
 * The caller owns the value, so this composable only keeps whether the sheet is open and the typed
 * text, and it shows an error line whenever the value is below min.
 */
package com.zaltefen.ma.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.zaltefen.ma.R
import com.zaltefen.ma.core.format.DurationFormat
import com.zaltefen.ma.core.model.SettingsValidator
import com.zaltefen.ma.core.util.currentLocale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MaStepper(
    @StringRes label: Int,
    value: Int,
    interval: Boolean,
    min: Int,
    tag: String,
    update: (Int) -> Unit,
) {
    val locale = currentLocale()
    var picker by remember { mutableStateOf(false) }
    // The step buttons and the typed entry both go through this same function, which the interval
    // flag selects on each composition.
    val clamp = if (interval) SettingsValidator::interval else SettingsValidator::duration
    // Coarser steps for long intervals, finer steps for short durations
    val step = if (interval && value >= 60 * 60) 15 * 60 else if (!interval && value < 60) 5 else if (!interval && value <= 300) 15 else 60
    val labelText = stringResource(label)
    val decreaseText = stringResource(R.string.schedule_decrease, labelText)
    val increaseText = stringResource(R.string.schedule_increase, labelText)
    Text(labelText)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // This button does not compare its result with min, so a value below min can still reach
        // update, which then shows the error text below.
        OutlinedButton(onClick = { update(clamp(value - step)) }, modifier = Modifier.semantics { contentDescription = decreaseText }) { MaIcon(MaSymbol.remove) }
        TextButton(onClick = { picker = true }, modifier = Modifier.testTag(tag)) { Text(DurationFormat.localized(value, locale)) }
        OutlinedButton(onClick = { update(clamp(value + step)) }, modifier = Modifier.semantics { contentDescription = increaseText }) { MaIcon(MaSymbol.add) }
    }
    if (value < min) Text(stringResource(R.string.schedule_error_too_short), color = MaterialTheme.colorScheme.error)
    if (picker) {
        // This state exists only while the sheet is shown, so each opening starts again from the
        // current value and drops any earlier typed text.
        var raw by remember { mutableStateOf(value.toString()) }
        // Normalises any Unicode digits to ASCII before parsing
        val numeric = raw.map { it.digitToInt().digitToChar() }.joinToString("").toIntOrNull()
        val override = numeric?.let(clamp)
        // An empty field parses to null, so it counts as invalid and disables Save.
        val invalid = override == null || override < min
        // Dismissing the sheet still commits any parsed entry, raised to min if it falls short.
        // Only an empty field is discarded.
        ModalBottomSheet(onDismissRequest = { override?.let { update(it.coerceAtLeast(min)) }; picker = false }) {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text(stringResource(label), style = MaterialTheme.typography.headlineSmall)
                // An edit is accepted only if every character is a digit and the length stays at
                // nine or fewer. This keeps the parsed number within Int range and ensures
                // digitToInt above only ever sees digits.
                OutlinedTextField(
                    raw,
                    { next -> if (next.all { it.isDigit() } && next.length <= 9) raw = next },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.common_seconds_short)) },
                    supportingText = {
                        if (invalid) Text(stringResource(R.string.schedule_error_too_short))
                        else Text(stringResource(if (interval) R.string.schedule_hint_interval else R.string.schedule_hint_duration))
                    },
                    isError = invalid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // Save is enabled only when invalid is false, which means override is non-null, so
                // requireNotNull cannot fail here.
                Button(onClick = { update(requireNotNull(override)); picker = false }, enabled = !invalid, modifier = Modifier.testTag("picker-save")) { Text(stringResource(R.string.common_save)) }
            }
        }
    }
}
