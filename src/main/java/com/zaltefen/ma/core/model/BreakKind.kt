/*
 * Marks a break as short or long; it is serializable because ActiveBreak stores it.
 */
package com.zaltefen.ma.core.model

import kotlinx.serialization.Serializable

/** 休憩の種類。 */
@Serializable
enum class BreakKind {
    MICRO, // 短い休憩
    LONG, // 長い休憩
}
