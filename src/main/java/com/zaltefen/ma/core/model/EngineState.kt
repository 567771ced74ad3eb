/*
 * Holds the engine's full serializable state: the micro and long countdowns, accumulated active
 * time, pending, active and queued breaks, and notification flags.
 */
package com.zaltefen.ma.core.model

import kotlinx.serialization.Serializable

/** Engine の全状態 */
@Serializable
data class EngineState(
    val session: SessionState = SessionState.STOPPED,
    val microRemainingSec: Int = 600,
    val longRemainingSec: Int = 1800,
    val activeAccumSec: Int = 0,
    val pendingBreak: BreakKind? = null,
    val activeBreak: ActiveBreak? = null,
    val lastRestAt: Long? = null,
    val queuedBreak: ActiveBreak? = null,
    val manualBreak: Boolean = false,
    val microNotified: Boolean = false,
    val longNotified: Boolean = false,
) {
    /**
     * Any kind other than MICRO reads the long countdown, so with the defaults remaining(MICRO)
     * gives 600 and any other kind gives 1800.
     */
    fun remaining(kind: BreakKind): Int = if (kind == BreakKind.MICRO) microRemainingSec else longRemainingSec

    /** 現在の休憩 (activeBreak 優先、なければ queuedBreak) */
    val currentBreak: ActiveBreak? get() = activeBreak ?: queuedBreak
}
