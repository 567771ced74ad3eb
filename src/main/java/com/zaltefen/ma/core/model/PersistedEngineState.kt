/*
 * Serializable snapshot of an EngineState, stamped with both wall-clock and elapsed save times;
 * pausedByBoot defaults to false when absent.
 */
package com.zaltefen.ma.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PersistedEngineState(
    val state: EngineState,
    val savedAtEpochMs: Long,
    val savedAtElapsedMs: Long,
    val pausedByBoot: Boolean = false,
)
