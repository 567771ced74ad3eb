/*
 * Counts down the micro and long break intervals while a session runs, advanced by an outside
 * caller invoking tick. A due break is first queued and announced through onBreakDue;
 * onBreakPresented makes it active; end finishes it and reports an outcome to onBreakEnded. All
 * observable data lives in one EngineState, and every change goes through update. Elapsed-time
 * bookkeeping lives in private fields such as lastTick, fraction, pendingAt and lastReminder, so
 * rebase must run whenever counting stops or restarts. Screen-off and idle signals pause counting
 * and may record a natural rest, and snapshot and restore carry the state across restarts.
 */
package com.zaltefen.ma.engine

import com.zaltefen.ma.core.model.ActiveBreak
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.BreakOutcome
import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.PersistedEngineState
import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.core.time.MonotonicClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** 休憩タイマーとブレイクの状態を管理するエンジン。 */
class BreakEngine(
    private val clock: MonotonicClock,
    private val settings: () -> MaSettings,
    scope: CoroutineScope,
    private val onBreakDue: (BreakKind, Boolean) -> Unit,
    /** ブレイクが終わったとき、または自然な休息を記録したときに呼ばれる。 */
    private val onBreakEnded: (BreakOutcome, kind: BreakKind) -> Unit,
    private val onStateChanged: (EngineState) -> Unit,
    /** ブレイク前の予告境界を越えたとき、種類ごとに一度だけ呼ばれる。 */
    private val onPreNotice: (kind: BreakKind) -> Unit = {},
) {
    // The initial state calls settings during construction, so the settings provider must already
    // work when the engine is built.
    private val mutableState = MutableStateFlow(initialState())
    val state: StateFlow<EngineState> = mutableState.asStateFlow()

    /** アイドルによる一時停止からセッションが再開したことを知らせる。 */
    private val returned = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // The one-slot extra buffer lets tryEmit in onIdleChanged hold a signal for a subscriber that
    // has not collected yet; with no subscriber the emission is dropped.
    val welcomeBack: SharedFlow<Unit> = returned.asSharedFlow()

    private var lastTick = clock.elapsedRealtime()
    // Allows only one idle rest per idle spell; it is re-armed when input returns.
    private var idleRestRecorded = false
    // Allows only one locked rest per screen-off period; onScreenOff re-arms it.
    private var lockedRestRecorded = false
    // Time a queued break was announced; a non-strict queued break becomes MISSED five minutes
    // after this.
    private var pendingAt = lastTick
    // A strict queued break re-fires onBreakDue every 60 seconds, measured from this.
    private var lastReminder = lastTick
    /** 最後にユーザー操作があった時刻。 */
    var lastInputAt = lastTick
        private set

    /** 最後のユーザー操作を記録する。 */
    fun recordInteraction() {
        lastInputAt = clock.elapsedRealtime()
    }

    /** 1 秒に満たない経過ミリ秒の余り。切り捨てによる遅れを防ぐために持ち越す。 */
    private var fraction = 0L

    /** 画面オフになった時刻。画面オン中は null。 */
    private var screenOffAt: Long? = null

    private fun initialState(): EngineState = EngineState(
        microRemainingSec = settings().micro.intervalSec,
        longRemainingSec = settings().long.intervalSec,
    )

    private fun update(value: EngineState) {
        // Skipping equal values keeps onStateChanged from firing on no-op updates.
        if (value == state.value) return
        mutableState.value = value
        onStateChanged(value)
    }

    /** 次の tick が経過時間を二重計上しないように、基準 tick を現在時刻に置き直す。 */
    private fun rebase() {
        lastTick = clock.elapsedRealtime()
        // Dropping the carried remainder means a partial second from before a pause is never
        // counted.
        fraction = 0L
    }

    fun startSession() {
        // Only a stopped session can start; a paused one must go through resumeSession.
        if (state.value.session != SessionState.STOPPED) return
        rebase()
        recordInteraction()
        update(initialState().copy(session = SessionState.RUNNING))
    }

    fun pauseSession(): Boolean {
        val current = state.value
        // A strict break cannot be paused; false tells the caller the request was refused.
        if (current.currentBreak?.strict == true) return false
        if (current.session == SessionState.STOPPED) return false
        rebase()
        update(current.copy(session = SessionState.PAUSED_USER))
        return true
    }

    fun resumeSession() {
        val current = state.value
        // Calls while RUNNING or STOPPED are ignored.
        if (current.session !in setOf(SessionState.PAUSED_USER, SessionState.PAUSED_IDLE)) return
        lastInputAt = clock.elapsedRealtime()
        rebase()
        update(current.copy(session = SessionState.RUNNING))
    }

    fun stopSession(): Boolean {
        // Refuses while currentBreak is set, so a pending or running break cannot be dropped by
        // stopping.
        if (state.value.currentBreak != null) return false
        rebase()
        update(initialState())
        return true
    }

    // Unlike stopSession there is no break check, and onBreakEnded is not called for a break
    // discarded here.
    fun reset() {
        rebase()
        update(initialState())
    }

    fun resetCycles() {
        if (state.value.currentBreak == null) update(resetCycles(state.value))
    }

    /** 手動でブレイクを開始する。 */
    fun requestBreak(kind: BreakKind) {
        // Manual breaks ignore the enabled flag, and manual = true makes end leave both countdowns
        // untouched.
        if (state.value.currentBreak == null) openBreak(state.value, kind, manual = true)
    }

    /** 予定どおりのブレイクを開く。ブレイク中でなく、その種類が有効なときのみ。 */
    fun requestDueBreak(kind: BreakKind) {
        val current = state.value
        if (current.currentBreak != null || !settings().schedule(kind).enabled) return
        openBreak(current, kind)
    }

    fun skipActiveBreak(): Boolean {
        val active = state.value.currentBreak ?: return false
        if (active.strict) return false
        // Goes through end, so a scheduled break resets its cycle as on completion, but lastRestAt
        // stays as it was.
        end(BreakOutcome.SKIPPED, active)
        return true
    }

    /** オーバーレイがブレイクを描画した。実カウントダウンは表示時に始まる。 */
    fun onBreakPresented() {
        val current = state.value
        // Only a queued break can be presented; a second call finds queuedBreak null and does
        // nothing.
        val queued = current.queuedBreak ?: return
        // Rebasing makes the countdown begin at presentation rather than when the break was
        // queued; startedAtElapsedMs is overwritten to match.
        rebase()
        update(
            current.copy(
                pendingBreak = null,
                activeBreak = queued.copy(startedAtElapsedMs = clock.elapsedRealtime()),
                queuedBreak = null,
            ),
        )
    }

    /**
     * システムがブレイク画面を閉じた。
     * 表示中のブレイクをキューに戻し、リマインダの基準時刻を置き直す。
     */
    fun onBreakDismissedBySystem() {
        val current = state.value
        val active = current.activeBreak ?: return
        // The break keeps its current remainingSec, so presenting it again resumes the countdown,
        // and the new pendingAt gives a non-strict break a fresh five-minute window.
        pendingAt = clock.elapsedRealtime()
        lastReminder = pendingAt
        update(
            current.copy(
                pendingBreak = active.kind,
                activeBreak = null,
                queuedBreak = active,
            ),
        )
    }

    fun onScreenOff() {
        // Repeated screen-off events keep the first timestamp.
        if (screenOffAt != null) return
        screenOffAt = clock.elapsedRealtime()
        lockedRestRecorded = false
        rebase()
    }

    fun onScreenOn() {
        if (screenOffAt == null) return
        val now = clock.elapsedRealtime()
        // checkLocked reads screenOffAt, so it must run before the field is cleared; this catches
        // rests reached between ticks.
        checkLocked(now)
        screenOffAt = null
        recordInteraction()
        rebase()
        // openBreak stays silent while the screen is off, so a queued break is announced here,
        // with a fresh miss window.
        state.value.queuedBreak?.let { queued ->
            pendingAt = clock.elapsedRealtime()
            lastReminder = pendingAt
            onBreakDue(queued.kind, queued.strict)
        }
    }

    fun onIdleChanged(idle: Boolean, idleForSec: Int) {
        val current = state.value
        // Screen-off time is handled by checkLocked, and idle changes during a break are ignored.
        if (screenOffAt != null || current.currentBreak != null) return

        if (!idle) {
            idleRestRecorded = false
            if (current.session == SessionState.PAUSED_IDLE) {
                // Only an idle pause is lifted automatically; a user pause stays in place.
                resumeSession()
                returned.tryEmit(Unit)
            }
            return
        }

        // Stopped or user-paused sessions neither switch to an idle pause nor record a rest.
        if (current.session in setOf(SessionState.RUNNING, SessionState.PAUSED_IDLE)) {
            if (current.session == SessionState.RUNNING) {
                rebase()
                update(current.copy(session = SessionState.PAUSED_IDLE))
            }
            // At 300 seconds of idle a rest is reported once; later calls with 301 or more do
            // nothing until input returns.
            if (idleForSec >= 300 && !idleRestRecorded) {
                idleRestRecorded = true
                naturalRest()
            }
        }
    }

    // restore judges age only from savedAtEpochMs.
    fun snapshot(): PersistedEngineState = PersistedEngineState(
        state = state.value,
        savedAtEpochMs = clock.epochMillis(),
        savedAtElapsedMs = clock.elapsedRealtime(),
    )

    fun restore(persisted: PersistedEngineState?) {
        lastInputAt = clock.elapsedRealtime()
        rebase()
        if (persisted == null) {
            update(initialState())
            return
        }

        var restored = persisted.state
        // 12 × 60 × 60 × 1000 = 43,200,000 ms; older state keeps its session and accumulated time
        // but loses breaks and cycle progress.
        val stale = clock.epochMillis() - persisted.savedAtEpochMs > 12L * 60 * 60 * 1000
        if (stale) {
            restored = resetCycles(restored).copy(
                pendingBreak = null,
                queuedBreak = null,
                activeBreak = null,
                manualBreak = false,
            )
        }

        // A break that was showing is re-queued, not active, because the overlay must present it
        // again; onBreakDue is not called here.
        restored.currentBreak?.let {
            restored = restored.copy(
                pendingBreak = it.kind,
                queuedBreak = it,
                activeBreak = null,
            )
            pendingAt = lastTick
            lastReminder = pendingAt
        }
        // A state flagged pausedByBoot stays paused until the user resumes.
        if (persisted.pausedByBoot) {
            restored = restored.copy(session = SessionState.PAUSED_USER)
        }
        update(restored)
    }

    fun tick() {
        val now = clock.elapsedRealtime()
        // A backwards clock step yields 0 instead of a negative delta.
        val deltaMs = (now - lastTick).coerceAtLeast(0)
        lastTick = now

        // lastTick has already advanced, so time spent with the screen off is never counted.
        if (screenOffAt != null) {
            checkLocked(now)
            return
        }

        val current = state.value
        // While a break is queued, both countdowns are frozen. A strict break is re-announced each
        // 60,000 ms with no limit, and a non-strict one is missed after 300,000 ms.
        current.queuedBreak?.let { queued ->
            if (queued.strict && now - lastReminder >= NotificationSchedule.STRICT_REPEAT_MS) {
                lastReminder = now
                onBreakDue(queued.kind, true)
            } else if (!queued.strict && now - pendingAt >= NotificationSchedule.MISSED_MS) {
                end(BreakOutcome.MISSED, queued)
            }
            return
        }
        // An active break counts down even when the session is paused.
        if (current.activeBreak == null && current.session != SessionState.RUNNING) return

        // Example: deltas of 700 and 700 ms give fraction 1400, so 1 second counts and 400 ms
        // carries over.
        fraction += deltaMs
        val effectiveSec = (fraction / 1000L)
            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        fraction %= 1000L
        if (effectiveSec == 0) return

        current.activeBreak?.let { active ->
            val remaining = active.remainingSec - effectiveSec
            if (remaining <= 0) {
                end(BreakOutcome.COMPLETED, active)
            } else {
                update(current.copy(activeBreak = active.copy(remainingSec = remaining)))
            }
            return
        }

        val currentSettings = settings()
        // A disabled kind keeps its value; an enabled one stops at zero.
        val micro = if (currentSettings.micro.enabled) {
            (current.microRemainingSec - effectiveSec).coerceAtLeast(0)
        } else {
            current.microRemainingSec
        }
        val long = if (currentSettings.long.enabled) {
            (current.longRemainingSec - effectiveSec).coerceAtLeast(0)
        } else {
            current.longRemainingSec
        }
        var next = current.copy(
            microRemainingSec = micro,
            longRemainingSec = long,
            activeAccumSec = (current.activeAccumSec.toLong() + effectiveSec)
                .coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        )

        // Each notified flag limits the pre-notice to once per cycle until resetCycles,
        // settingsChanged or end clears it.
        if (currentSettings.preNotice) {
            if (currentSettings.micro.enabled && !current.microNotified &&
                NotificationSchedule.crossed(BreakKind.MICRO, current.microRemainingSec, next.microRemainingSec)
            ) {
                next = next.copy(microNotified = true)
                onPreNotice(BreakKind.MICRO)
            }
            if (currentSettings.long.enabled && !current.longNotified &&
                NotificationSchedule.crossed(BreakKind.LONG, current.longRemainingSec, next.longRemainingSec)
            ) {
                next = next.copy(longNotified = true)
                onPreNotice(BreakKind.LONG)
            }
        }

        // Long is checked first, so when both reach zero the long break opens. A micro countdown
        // at 45 seconds is reset to its full interval, not fired just before it.
        if (currentSettings.long.enabled && next.longRemainingSec == 0) {
            // 長いブレイクが間近に迫った小休止を吸収する。
            if (next.microRemainingSec <= 60) {
                next = next.copy(microRemainingSec = currentSettings.micro.intervalSec, microNotified = false)
            }
            openBreak(next, BreakKind.LONG)
            return
        }
        if (currentSettings.micro.enabled && next.microRemainingSec == 0) {
            openBreak(next, BreakKind.MICRO)
            return
        }
        update(next)
    }

    // The duration is copied from settings at open time, so later settings changes leave this
    // break unchanged.
    private fun openBreak(current: EngineState, kind: BreakKind, manual: Boolean = false) {
        val breakSettings = settings().schedule(kind)
        rebase()
        // The queued break's miss window and reminder timer both start now.
        pendingAt = lastTick
        lastReminder = pendingAt
        update(
            current.copy(
                pendingBreak = kind,
                queuedBreak = ActiveBreak(
                    kind = kind,
                    durationSec = breakSettings.durationSec,
                    remainingSec = breakSettings.durationSec,
                    strict = breakSettings.strict,
                    startedAtElapsedMs = lastTick,
                ),
                manualBreak = manual,
            ),
        )
        // 画面オフ中は知らせず、画面オン時に onScreenOn が改めて知らせる。
        if (screenOffAt == null) onBreakDue(kind, breakSettings.strict)
    }

    private fun checkLocked(now: Long) {
        val offAt = screenOffAt ?: return
        val offMs = now - offAt
        val current = state.value
        val active = current.activeBreak
        // An active break with the screen off for 30 seconds or more is completed automatically,
        // and the locked-rest flag stops the 180-second rest being recorded as well.
        if (active != null && offMs >= 30_000L) {
            lockedRestRecorded = true
            end(BreakOutcome.COMPLETED_AUTO, active)
            return
        }
        // Three minutes off screen counts as one natural rest, only for a running or idle-paused
        // session with no break set.
        if (current.currentBreak == null &&
            current.session in setOf(SessionState.RUNNING, SessionState.PAUSED_IDLE) &&
            offMs >= 180_000L &&
            !lockedRestRecorded
        ) {
            lockedRestRecorded = true
            naturalRest()
        }
    }

    private fun naturalRest() {
        // A natural rest is reported as LONG, resets both cycles and stamps lastRestAt with
        // wall-clock time.
        onBreakEnded(BreakOutcome.RESTED, BreakKind.LONG)
        update(resetCycles(state.value).copy(lastRestAt = clock.epochMillis()))
    }

    private fun end(outcome: BreakOutcome, active: ActiveBreak) {
        val before = state.value
        // The callback runs before the state changes, so a listener reading state still sees the
        // break set.
        onBreakEnded(outcome, active.kind)
        var next = before.copy(
            pendingBreak = null,
            activeBreak = null,
            queuedBreak = null,
            lastRestAt = if (outcome == BreakOutcome.COMPLETED ||
                outcome == BreakOutcome.COMPLETED_AUTO
            ) {
                clock.epochMillis()
            } else {
                before.lastRestAt
            },
            manualBreak = false,
        )
        // A long break restarts both cycles, and a micro break restarts only the micro countdown.
        if (!before.manualBreak) {
            next = if (active.kind == BreakKind.LONG) {
                resetCycles(next)
            } else {
                next.copy(microRemainingSec = settings().micro.intervalSec, microNotified = false)
            }
        }
        rebase()
        update(next)
    }

    private fun resetCycles(value: EngineState): EngineState = value.copy(
        microRemainingSec = settings().micro.intervalSec,
        longRemainingSec = settings().long.intervalSec,
        microNotified = false,
        longNotified = false,
    )

    // Only a kind whose interval or enabled flag changed restarts its countdown and notice flag; a
    // break already queued or active keeps its duration.
    fun settingsChanged(before: MaSettings, after: MaSettings) {
        var next = state.value
        if (before.micro.intervalSec != after.micro.intervalSec ||
            before.micro.enabled != after.micro.enabled
        ) {
            next = next.copy(microRemainingSec = after.micro.intervalSec, microNotified = false)
        }
        if (before.long.intervalSec != after.long.intervalSec ||
            before.long.enabled != after.long.enabled
        ) {
            next = next.copy(longRemainingSec = after.long.intervalSec, longNotified = false)
        }
        update(next)
    }
}
