/*
 * Applies schedule changes to the app settings through app.edit, picking the micro or long
 * schedule by break kind.
 */
package com.zaltefen.ma.ui.schedule

import androidx.lifecycle.ViewModel
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.Schedule
import com.zaltefen.ma.core.model.SettingsValidator
import com.zaltefen.ma.data.AppContainer

class ScheduleViewModel(private val app: AppContainer) : ViewModel() {

    fun changePlan(kind: BreakKind, transform: (Schedule) -> Schedule) {
        app.edit { if (kind == BreakKind.MICRO) it.copy(micro = transform(it.micro)) else it.copy(long = transform(it.long)) }
    }

    fun save(micro: Schedule, long: Schedule) {
        // If either schedule is invalid, neither is saved; only interval and duration are copied,
        // so strict keeps its stored value.
        if (!SettingsValidator.isValid(micro) || !SettingsValidator.isValid(long)) return
        app.edit {
            it.copy(
                micro = it.micro.copy(intervalSec = micro.intervalSec, durationSec = micro.durationSec),
                long = it.long.copy(intervalSec = long.intervalSec, durationSec = long.durationSec)
            )
        }
    }

    fun setStrict(kind: BreakKind, enable: Boolean) {
        // Ignored while a break is in progress.
        if (app.engine.state.value.currentBreak != null) return
        // The vibration uses the settings read before the strict change is applied.
        app.sound.vibrate(app.settings.value, enable)
        changePlan(kind) { it.copy(strict = enable) }
    }
}
