/*
 * Builds the app's process-wide objects by hand: the stores, the exercise repository, the sound
 * player, a BreakEngine, and the flows the UI observes. Engine callbacks go to stateChanged and
 * recordOutcome. These queue stats work and latest-wins snapshots onto channels, and coroutines
 * started in init drain those channels, so store I/O stays off the engine path. At startup, init
 * loads settings, applies the locale, creates notification channels, restores the engine and only
 * then sets ready. Host code installs the nullable hooks, and the boot-pause bit lives in memory
 * and rides every snapshot until acknowledgeBoot clears it.
 */
package com.zaltefen.ma.data

import android.content.Context
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.BreakOutcome
import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.PersistedEngineState
import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.core.time.AndroidClock
import com.zaltefen.ma.engine.BreakEngine
import com.zaltefen.ma.engine.NotificationFactory
import com.zaltefen.ma.engine.SetupVerificationStatus
import com.zaltefen.ma.i18n.LocaleController
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Manual composition root. Process scope, no DI framework. */
class AppContainer(context: Context) {
    private val background = MutableStateFlow(BackgroundStatus())
    /** Live background delivery diagnostics. */
    val backgroundStatus: StateFlow<BackgroundStatus> = background.asStateFlow()

    /**
     * SupervisorJob keeps one failing child from cancelling the others, such as the startup loader
     * and the two channel drainers. Main.immediate runs work on the main thread, without a
     * redispatch when the caller is already there.
     */
    val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val exercises = ExerciseRepository(context)
    val stats = StatsStore(context)
    val sound by lazy { SoundPlayer(context) }

    // Engine side effects.
    var breakDue: ((BreakKind, strict: Boolean) -> Unit)? = null
    var preNotice: ((BreakKind) -> Unit)? = null
    // Hooks and flags set by the host UI and service.
    var breakAlarm: (() -> Unit)? = null
    var breakActivityFocused: (() -> Unit)? = null
    var breakHidden: (() -> Unit)? = null
    var mainActivityVisible: Boolean = false
    var mainWindowFocused: Boolean = false
    var breakEnded: ((BreakOutcome, BreakKind) -> Unit)? = null

    val settingsStore = SettingsStore(context)
    val stateStore = EngineStateStore(context)
    private val mutableSettings = MutableStateFlow(MaSettings())
    val settings: StateFlow<MaSettings> = mutableSettings.asStateFlow()
    private val mutableReady = MutableStateFlow(false)
    /** False until the stored settings and engine state have been restored. */
    val ready: StateFlow<Boolean> = mutableReady.asStateFlow()
    // In-memory copy of the `pausedByBoot` bit; it rides every snapshot write
    // until [acknowledgeBoot] clears it.
    private val mutableBootPause = MutableStateFlow(false)
    val bootPause: StateFlow<Boolean> = mutableBootPause.asStateFlow()
    // Break kinds announced by the engine's pre-notice.
    private val previews = MutableSharedFlow<BreakKind>(extraBufferCapacity = 1)
    val previewEvents: SharedFlow<BreakKind> = previews.asSharedFlow()

    // Store writes off the engine path: latest-wins snapshots; ordered stats work.
    private val snapshots = Channel<PersistedEngineState>(Channel.CONFLATED)
    /**
     * UNLIMITED means trySend never fails for capacity and keeps FIFO order, so stats writes and
     * clears run in the order they were queued. The CONFLATED channel above keeps only the newest
     * unsent snapshot.
     */
    private val statsWork = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    /**
     * Starts as a default EngineState, so the first settled state is diffed against defaults.
     */
    private var lastState: EngineState = EngineState()
    val setupVerification = MutableStateFlow(SetupVerificationStatus.NOT_STARTED)

    /** Keeps the longest gap seen between background ticks. */
    fun recordBackgroundTickGap(gapMs: Long) {
        // Taking the max keeps the value monotonic: gaps of 500, 2000 and 800 ms leave 2000.
        background.update { it.copy(longestTickGapMs = max(it.longestTickGapMs, gapMs)) }
    }

    /** Counts an alarm delivery and keeps its delay. */
    fun recordAlarmDelivery(delayMs: Long?) {
        background.update { it.copy(alarmDeliveries = it.alarmDeliveries + 1, lastAlarmDelayMs = delayMs) }
    }

    /** Records whether the background reminder was attached and posted. */
    fun recordBackgroundReminder(attached: Boolean, posted: Boolean) {
        background.update { it.copy(overlayAttached = attached, reminderPosted = posted) }
    }

    /**
     * Declared after every field its lambdas read. The hooks are read at call time through
     * ?.invoke, so hooks installed later still take effect. The init block sits below this so the
     * engine exists when init launches.
     */
    val engine = BreakEngine(
        clock = AndroidClock,
        settings = { mutableSettings.value },
        scope = jobs,
        onBreakDue = { k, strict -> breakDue?.invoke(k, strict) },
        onBreakEnded = { outcome, kind -> recordOutcome(outcome, kind) },
        onStateChanged = { state -> stateChanged(state) },
        onPreNotice = { k ->
            previews.tryEmit(k)
            preNotice?.invoke(k)
        },
    )

    internal fun stateChanged(state: EngineState) {
        val old = lastState
        // lastState advances even before ready, so active time settled during restore is never
        // counted as new activity.
        lastState = state
        if (!ready.value) return

        // Only growth counts: 120 to 180 seconds adds 60, while a drop after a reset gives a
        // negative delta and is skipped.
        val delta = state.activeAccumSec - old.activeAccumSec
        if (delta > 0) {
            val today = AndroidClock.epochMillis()
            statsWork.trySend { stats.addActive(today, delta) }
        }

        val activeBreak = state.activeBreak
        // The start sound plays only on a fresh start: a break must newly appear with remainingSec
        // equal to durationSec. A break restored partway through stays silent.
        if (activeBreak != null &&
            old.activeBreak == null &&
            activeBreak.durationSec == activeBreak.remainingSec
        ) {
            sound.play(settings.value.startSound, settings.value)
            sound.vibrate(settings.value)
        }

        saveSnapshot()
    }

    internal fun recordOutcome(outcome: BreakOutcome, kind: BreakKind) {
        // Uses the last settled state, so the break that just ended is still there. Example: a
        // break started 30000 ms ago on the elapsed clock gives startedAt = now - 30000.
        // With no break, both times equal now and plannedSec is 0.
        val active = lastState.currentBreak
        val actual = active?.let {
            (AndroidClock.elapsedRealtime() - it.startedAtElapsedMs).coerceAtLeast(0)
        } ?: 0L
        val now = AndroidClock.epochMillis()
        val event = BreakEventEntity(
            id = UUID.randomUUID().toString(),
            kind = kind.name,
            startedAt = now - actual,
            endedAt = now,
            plannedSec = active?.durationSec ?: 0,
            outcome = outcome.name,
            strict = active?.strict == true,
        )
        statsWork.trySend { stats.record(event) }
        // Only completed outcomes, manual or auto, get the end sound and vibration.
        if (outcome == BreakOutcome.COMPLETED || outcome == BreakOutcome.COMPLETED_AUTO) {
            sound.play(settings.value.endSound, settings.value)
            sound.vibrate(settings.value)
        }
        breakEnded?.invoke(outcome, kind)
    }

    /** Clears settings, engine state and stats unless a strict break is running. */
    fun resetAll() {
        jobs.launch {
            // The strict check runs inside the coroutine, against the engine state at run time
            // rather than at call time.
            val breakNow = engine.state.value.currentBreak
            if (breakNow?.strict == true) return@launch
            engine.reset()
            setupVerification.value = SetupVerificationStatus.NOT_STARTED
            mutableBootPause.value = false
            settingsStore.clear()
            stateStore.clear()
            // Queued behind any pending stats work, so earlier writes finish before the clear.
            statsWork.trySend { stats.clear() }
        }
    }

    fun saveSnapshot() {
        // The in-memory boot-pause bit rides along with every snapshot.
        val snapshot = engine.snapshot().copy(pausedByBoot = bootPause.value)
        // Never blocks. If the writer is busy, this replaces any unsent snapshot.
        snapshots.trySend(snapshot)
    }

    init {
        jobs.launch {
            // Suspends until the store yields its first settings value.
            val loaded = settingsStore.settings.first()
            mutableSettings.value = loaded
            // Apply the locale before creating notification channels.
            LocaleController.apply(loaded.locale)
            NotificationFactory(context).createChannels()
            // A snapshot that fails to read is treated as absent.
            val persisted = runCatching { stateStore.read() }.getOrNull()
            // The in-memory bit is set before the engine is restored, so snapshots saved after
            // restore carry it.
            mutableBootPause.value = persisted?.pausedByBoot == true
            engine.restore(persisted)
            // Flipped only after restore, so stateChanged calls made during restore skip stats,
            // sound and saving.
            mutableReady.value = true
            // collect does not return, so this coroutine stays alive applying live settings.
            settingsStore.settings.collect { live ->
                // Read the previous settings before overwriting them, for the locale diff.
                val old = mutableSettings.value
                mutableSettings.value = live
                engine.settingsChanged(old, live)
                if (old.locale != live.locale) {
                    LocaleController.apply(live.locale)
                    NotificationFactory(context).createChannels()
                }
            }
        }
        jobs.launch {
            // Pruning runs before any queued stats work is drained.
            stats.prune()
            for (work in statsWork) {
                work()
            }
        }

        jobs.launch {
            for (s in snapshots) {
                // A failed write is dropped, and the loop keeps going.
                runCatching { stateStore.write(s) }
            }
        }
    }

    /**
     * Waits for [ready], then marks a running session as paused by boot,
     * in memory and in the store.
     */
    suspend fun markBootPause() {
        // Suspends until startup restore has finished.
        ready.first { it }
        val snap = engine.snapshot()
        // A stopped session is left unmarked.
        if (snap.state.session == SessionState.STOPPED) return
        mutableBootPause.value = true
        // Re-restores the engine with the flag set, then writes the pause to the store directly
        // rather than through the snapshot channel.
        engine.restore(snap.copy(pausedByBoot = true))
        stateStore.pauseAtBoot()
    }

    /** Clears the boot-pause bit and persists the snapshot. */
    fun acknowledgeBoot() {
        // The cleared bit goes out with the next snapshot.
        mutableBootPause.value = false
        saveSnapshot()
    }

    /** Fire-and-forget settings update. */
    fun edit(transform: (MaSettings) -> MaSettings) {
        // Launched so callers never suspend. The store applies the transform to its current
        // settings.
        jobs.launch { settingsStore.update(transform) }
    }
}
