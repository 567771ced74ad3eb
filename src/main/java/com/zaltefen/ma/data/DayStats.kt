package com.zaltefen.ma.data

/** Aggregate break counts and active time. */
data class DayStats(
    val completed: Int = 0,
    val skipped: Int = 0,
    val missed: Int = 0,
    val active: Long = 0,
)
