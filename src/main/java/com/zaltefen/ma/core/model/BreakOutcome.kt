/*
 * Records how a break ended, from fully taken to missed.
 */
package com.zaltefen.ma.core.model

/** 休憩の終わり方。 */
enum class BreakOutcome {
    COMPLETED, // 最後まで休んだ
    COMPLETED_AUTO, // 自動で休憩終了とみなした
    SKIPPED, // スキップした
    MISSED, // 休憩を逃した
    RESTED, // 休めたとみなした
}
