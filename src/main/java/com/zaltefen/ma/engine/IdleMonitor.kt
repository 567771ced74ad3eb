/*
 * Tracks the screen through system broadcasts and periodic sample calls, pushing screen on/off and
 * idle changes into the engine. sample combines time since the engine's last input with, when
 * outside the app and allowed, the newest usage event from the last ten minutes, then classifies
 * through IdleClassifier. Sampling is throttled to once per five seconds, and any screen broadcast
 * resets the throttle so the next sample runs at once. hasUsageAccess checks the usage-stats app
 * op.
 */
package com.zaltefen.ma.engine

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock

import com.zaltefen.ma.core.model.MaSettings

import kotlin.math.max

/** Observes screen interactivity and recent usage-stat activity to report idleness. */
class IdleMonitor(
    private val context: Context,
    private val engine: BreakEngine,
    private val inMa: () -> Boolean,
    private val screenChanged: () -> Unit
) {
    private val power = context.getSystemService(PowerManager::class.java)
    private val keyguard = context.getSystemService(KeyguardManager::class.java)
    private val audio = context.getSystemService(AudioManager::class.java)
    private val usage = context.getSystemService(UsageStatsManager::class.java)
    /**
     * Earliest elapsed-realtime at which sample may run again; MIN_VALUE means the next call runs.
     */
    private var sampleAt = Long.MIN_VALUE
    private var registered = false
    /**
     * A locked keyguard counts as not interactive even with the screen on.
     */
    val interactive get() = power.isInteractive && !keyguard.isKeyguardLocked

    private val screens = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            sampleAt = Long.MIN_VALUE
            syncScreen()
            screenChanged()
        }
    }

    fun start() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // On API 33 and up the receiver is not exported, so other apps cannot send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(screens, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(screens, filter)
        registered = true
        syncScreen()
    }

    fun close() {
        // The flag keeps a repeated close, or close before start, from unregistering again.
        if (registered) context.unregisterReceiver(screens)
        registered = false
    }

    private fun syncScreen() { if (interactive) engine.onScreenOn() else engine.onScreenOff() }

    fun sample(settings: MaSettings) {
        syncScreen()
        if (!interactive) return
        // With idle pausing off, the engine hears not idle, and this path skips the throttle.
        if (!settings.idlePauseEnabled) return engine.onIdleChanged(false, 0)
        val realtime = SystemClock.elapsedRealtime()
        if (realtime < sampleAt) return
        sampleAt = realtime + 5_000
        val focused = inMa()
        val wall = System.currentTimeMillis()
        // Usage stats are read only outside the app, with other-app pausing on and the app op
        // granted.
        val queryUsage = !focused && settings.idlePauseInOtherApps && hasUsageAccess(context)
        var lastOpenedPackage: String? = null
        var lastOpenedAt = 0L
        if (queryUsage) {
            val events = runCatching { usage.queryEvents(wall - 600_000, wall) }.getOrNull()
            val event = UsageEvents.Event()
            // The last ACTIVITY_RESUMED seen sets the package; on API 28+ USER_INTERACTION also
            // pushes lastOpenedAt forward.
            while (events != null && events.hasNextEvent() && events.getNextEvent(event)) {
                if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    lastOpenedPackage = event.packageName
                    lastOpenedAt = event.timeStamp
                }
                if (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) event.eventType == UsageEvents.Event.USER_INTERACTION
                    else event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    lastOpenedAt = max(lastOpenedAt, event.timeStamp)
                }
            }
        }
        // Focus in the app or no matching event leaves usageAge null, so only local input age
        // counts.
        val usageTime = lastOpenedAt.takeIf { !focused && it != 0L }
        val usageAge = usageTime?.let { wall - it }
        val idle = IdleClassifier.secondsSinceActivity(realtime - engine.lastInputAt, usageAge)
        // Outside the app, permission needs a resumed package from the query; without it classify
        // yields UNAVAILABLE.
        val authorized = focused || (queryUsage && lastOpenedPackage != null && lastOpenedAt != 0L)
        val status = IdleClassifier.classify(
            screenOn = true, locked = false, permission = authorized,
            mediaPlaying = audio.isMusicActive,
            contentApp = lastOpenedPackage in settings.contentApps,
            idleForSec = idle, thresholdSec = settings.idleThresholdSec,
            inMa = focused,
            pauseInOtherApps = settings.idlePauseInOtherApps
        )
        // Only IDLE counts as idle; UNAVAILABLE still passes the computed seconds while reporting
        // not idle.
        engine.onIdleChanged(status == IdleStatus.IDLE, idle)
    }
}

fun hasUsageAccess(context: Context): Boolean {
    val ops = context.getSystemService(AppOpsManager::class.java)
    val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
    else @Suppress("DEPRECATION") ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
    return mode == AppOpsManager.MODE_ALLOWED
}
