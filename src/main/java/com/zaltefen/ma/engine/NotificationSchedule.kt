/*
 * Holds the timing arithmetic for reminders: when a pre-notice should fire, the fixed
 * strict-repeat and missed intervals, and turning seconds left into an absolute alarm time.
 */
package com.zaltefen.ma.engine

import com.zaltefen.ma.core.model.BreakKind

/**
 * Pure timing rules for the reminder notifications, free of Android
 * dependencies.
 */
object NotificationSchedule {
    /** Pre-notice lead time in seconds: `10` for MICRO, `30` for every other kind. */
    fun preNoticeThreshold(kind: BreakKind): Int = if (kind == BreakKind.MICRO) 10 else 30

    /** True when the countdown was above the threshold at [before] and is now within 1..threshold at [after]. */
    fun crossed(
        kind: BreakKind,
        before: Int,
        after: Int,
    ): Boolean {
        val threshold = preNoticeThreshold(kind)
        // Example for MICRO, where the threshold is 10: going from 11 to 10 is true. Going from 10
        // to 9 is false because the countdown was already inside. Going from 11 to 0 is false
        // because zero is excluded.
        return before > threshold && after in 1..threshold
    }

    /** Strict repeat gap: 60 s. */
    const val STRICT_REPEAT_MS = 60_000L

    /** Missed tolerance: 5 min. */
    const val MISSED_MS = 300_000L

    /**
     * The time, on the same clock as [nowMs], at which a countdown with
     * [remainingSec] seconds left reaches zero; negative counts as zero.
     */
    fun alarmAt(
        nowMs: Long,
        remainingSec: Int,
    ): Long = nowMs + remainingSec.coerceAtLeast(0) * 1_000L
}
