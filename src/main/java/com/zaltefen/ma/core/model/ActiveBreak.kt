package com.zaltefen.ma.core.model

import kotlinx.serialization.Serializable

/** 実行中の休憩。 */
@Serializable
data class ActiveBreak(
    val kind: BreakKind,
    val durationSec: Int,
    val remainingSec: Int,
    val strict: Boolean,
    val startedAtElapsedMs: Long,
    /** 休憩リマインダーの token。省略時は [startedAtElapsedMs] と同じ値。 */
    val reminderToken: Long = startedAtElapsedMs,
)
