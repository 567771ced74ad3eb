/*
 * Normalises user settings so stored or imported values stay within supported ranges. validate
 * falls back to MaSettings defaults for an unknown locale, sound or idle threshold, clamps volume,
 * and passes both schedules through schedule. schedule in turn relies on duration, interval and
 * minimumInterval. The rule it keeps is that an interval leaves at least a 10-second gap after the
 * break and is never under 60 seconds.
 */
package com.zaltefen.ma.core.model

object SettingsValidator {
    private const val MIN_INTERVAL_SECONDS = 60
    private const val MAX_INTERVAL_SECONDS = 5 * 60 * 60
    private const val MIN_GAP_SECONDS = 10

    val locales = listOf("system", "en", "zh-Hans", "fr", "es", "ru", "ar")
    val sounds = listOf("bowl", "wood", "drop", "chime", "breath", "koto", "none")
    val idleThresholds = listOf(30, 60, 120, 300)

    fun duration(seconds: Int): Int = seconds.coerceIn(10, 60 * 60)

    fun interval(seconds: Int): Int = seconds.coerceIn(MIN_INTERVAL_SECONDS, MAX_INTERVAL_SECONDS)

    /**
     * For example, a 55 s duration needs 65 s, while a 20 s duration gives 30 s and is raised to
     * 60 s.
     */
    fun minimumInterval(durationSec: Int): Int = maxOf(MIN_INTERVAL_SECONDS, duration(durationSec) + MIN_GAP_SECONDS)

    /**
     * Checks without repairing: only the duration is clamped, so an out-of-range interval makes
     * this false.
     */
    fun isValid(schedule: Schedule): Boolean {
        val duration = duration(schedule.durationSec)
        val interval = schedule.intervalSec
        return interval in minimumInterval(duration)..MAX_INTERVAL_SECONDS
    }
    
    /**
     * The interval is first clamped to 60..18000 and then raised to the minimum. A 3600 s duration
     * with a 120 s interval becomes 3610 s, which still stays under the maximum.
     */
    fun schedule(value: Schedule): Schedule {
        val duration = duration(value.durationSec)
        return value.copy(
            intervalSec = interval(value.intervalSec).coerceAtLeast(minimumInterval(duration)),
            durationSec = duration
        )
    }
    
    fun validate(value: MaSettings): MaSettings {
        val defaults = MaSettings()
        // Volume values that are NaN or infinite take the default before clamping to 0..1.
        return value.copy(
            locale = value.locale.takeIf { it in locales } ?: defaults.locale,
            startSound = value.startSound.takeIf { it in sounds } ?: defaults.startSound,
            endSound = value.endSound.takeIf { it in sounds } ?: defaults.endSound,
            volume = value.volume.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: defaults.volume,
            idleThresholdSec = value.idleThresholdSec.takeIf { it in idleThresholds } ?: defaults.idleThresholdSec,
            micro = schedule(value.micro),
            long = schedule(value.long)
        )
    }
}
