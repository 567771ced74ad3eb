/*
 * Derives idle seconds and an idle verdict from plain values, so it runs without any Android
 * service.
 */
package com.zaltefen.ma.engine

import kotlin.math.min

/** Pure idle arithmetic, free of Android services. */
object IdleClassifier {
    fun secondsSinceActivity(localAgeMs: Long, usageAgeMs: Long?): Int {
        // The smaller age wins, so either signal alone proves recent activity; a null usage age
        // falls back to the local age.
        val freshness = usageAgeMs?.let { min(localAgeMs, it) } ?: localAgeMs
        // Negative ages become 0, seconds truncate and the result caps at 600, so min(42_500,
        // 7_900) gives 7.
        return (freshness.coerceAtLeast(0) / 1000).coerceAtMost(600L).toInt()
    }

    fun classify(
        screenOn: Boolean,
        locked: Boolean,
        permission: Boolean,
        mediaPlaying: Boolean,
        contentApp: Boolean,
        idleForSec: Int,
        thresholdSec: Int,
        inMa: Boolean = true,
        pauseInOtherApps: Boolean = false
    ): IdleStatus {
        if (!screenOn || locked) return IdleStatus.SCREEN_OFF
        // Screen state beats media, and media or a content app means ACTIVE even without
        // permission.
        if (mediaPlaying || contentApp) return IdleStatus.ACTIVE
        val usePresentation = inMa || pauseInOtherApps
        if (!usePresentation) return IdleStatus.ACTIVE
        if (!permission) return IdleStatus.UNAVAILABLE
        return if (idleForSec >= thresholdSec) IdleStatus.IDLE else IdleStatus.ACTIVE
    }
}
