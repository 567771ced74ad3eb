package com.zaltefen.ma.data

/** Background delivery telemetry. */
data class BackgroundStatus(
    /** Longest gap observed between two consecutive ticks. */
    val longestTickGapMs: Long = 0,
    /** Number of times the alarm has delivered. */
    val alarmDeliveries: Int = 0,
    /** Last alarm delivery lateness vs its target. */
    val lastAlarmDelayMs: Long? = null,
    /** Whether the overlay window was attached when last checked. */
    val overlayAttached: Boolean? = null,
    /** Whether a reminder was posted. */
    val reminderPosted: Boolean? = null,
)
