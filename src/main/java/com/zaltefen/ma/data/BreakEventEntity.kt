package com.zaltefen.ma.data

/** A recorded break. */
data class BreakEventEntity(
    val id: String,
    val kind: String,
    val startedAt: Long,
    val endedAt: Long,
    val plannedSec: Int,
    val outcome: String,
    val strict: Boolean,
)
