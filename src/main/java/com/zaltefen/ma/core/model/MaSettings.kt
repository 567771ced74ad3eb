/*
 * Holds every app setting as one immutable, serializable value whose fields all have defaults, so
 * kotlinx.serialization fills any field missing from stored data with the default given here.
 * Micro and long breaks each get their own Schedule, and the long one defaults to a 1800-second
 * interval with a 300-second span.
 */
package com.zaltefen.ma.core.model

import kotlinx.serialization.Serializable

/** アプリの全設定。 */
@Serializable
data class MaSettings(
    val schemaVersion: Int = 1,
    // 一般
    val locale: String = "system",
    val theme: ThemeMode = ThemeMode.PAPER,
    val displayMode: DisplayMode = DisplayMode.WINDOW,
    val reduceMotion: Boolean = false,
    val startSessionOnOpen: Boolean = true,
    val keepScreenOn: Boolean = true,
    val preNotice: Boolean = true,
    val notifications: Boolean = true,
    val soundEnabled: Boolean = true,
    val startSound: String = "wood",
    val endSound: String = "drop",
    val volume: Float = 0.7f,
    val haptics: Boolean = true,
    // 自動一時停止
    val idlePauseEnabled: Boolean = true,
    val idlePauseInOtherApps: Boolean = false,
    val idleThresholdSec: Int = 60,
    val contentApps: Set<String> = emptySet(),
    // 休憩スケジュール
    val micro: Schedule = Schedule(),
    val long: Schedule = Schedule(
        intervalSec = 30 * 60,
        durationSec = 5 * 60,
    ),
    // 管理
    val onboardingComplete: Boolean = false,
    val dismissedNotificationBanner: Boolean = false,
) {
    /**
     * Any kind other than MICRO returns the long schedule.
     */
    fun schedule(kind: BreakKind): Schedule = if (kind == BreakKind.MICRO) micro else long
}
