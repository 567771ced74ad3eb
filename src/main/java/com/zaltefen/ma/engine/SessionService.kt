/*
 * Runs the session as a foreground service that wires the app object's break callbacks to a
 * BreakPresenter and drives one self-rescheduling tick on the main looper. onCreate posts the
 * foreground notification and installs the callbacks. onStartCommand waits for the app to be
 * ready, then either runs a setup check or, once onboarding is complete, starts the monitor, alarm
 * hooks and tick loop exactly once. Each tick samples the idle monitor, polls the presenter and
 * advances the engine, then brings the wake lock, alarm and notification in line with the
 * resulting state. The service stops itself once no session or break remains.
 */
package com.zaltefen.ma.engine

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.lifecycle.LifecycleService
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.ma
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The session's foreground service: ticks the engine, keeps the ongoing
 * session notification current, presents breaks and arms the break alarm.
 *
 * The engine is ticked every second while the screen is interactive and
 * every five seconds otherwise; background tick gaps are recorded only for
 * screen-on ticks of a running session.
 */
class SessionService : LifecycleService() {

    private lateinit var presenter: BreakPresenter
    private lateinit var notifications: NotificationFactory
    private lateinit var alarms: AlarmScheduler
    private lateinit var sessionWakeLock: PowerManager.WakeLock
    private lateinit var monitor: IdleMonitor
    /**
     * Elapsed-realtime point after which updateWakeLock renews the lock; 0 whenever the lock is
     * not needed.
     */
    private var nextWakeRenewal: Long = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set on the first non-setup start so the monitor, app hooks and tick loop are installed once
     * per service instance.
     */
    private var prepared = false
    private var setupCheck: SetupReminderCheck? = null
    /**
     * Alarm last armed by updateAlarm, with whether it came out exact; null means none is armed.
     */
    private var lastAlarm: ScheduledAlarm? = null
    /**
     * Time and content of the last posted session notice, used by refreshNotification to skip
     * repeats.
     */
    private var lastNotification = 0L
    private var displayedNotice: SessionNotice? = null
    /** Elapsed time of the previous screen-on tick of a running session,
     *  used to measure the gap to the next one (see [step]). */
    private var lastStepAt: Long? = null

    override fun onCreate() {
        super.onCreate()
        val app = ma
        notifications = NotificationFactory(this)
        alarms = AlarmScheduler(this)
        val powerManager = getSystemService(PowerManager::class.java)
        // Not reference counted, so repeated timed acquires do not stack and a single release
        // frees the lock.
        sessionWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:session").apply {
            setReferenceCounted(false)
        }
        // The focus lambda reads the app on every call rather than capturing a value; screen
        // changes restart the tick through screenChanged.
        monitor = IdleMonitor(this, app.engine, { ma.mainWindowFocused }, ::screenChanged)
        val initialNotification = if (app.setupVerification.value.inProgress) {
            notifications.setupVerification()
        } else {
            notifications.session(currentNotice())
        }
        // From API 34 the foreground type must be passed; this service declares the special-use
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NotificationFactory.SESSION_ID,
                initialNotification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NotificationFactory.SESSION_ID, initialNotification)
        }
        running = true
        // Built after monitor because its lambda reads monitor.interactive on each call.
        presenter = BreakPresenter(this, notifications) { monitor.interactive }
        // The kind and strict arguments are ignored; the presenter reads what it needs itself.
        app.breakDue = { _, _ -> presenter.present() }
        app.breakEnded = { _, _ -> presenter.clear() }
        app.breakHidden = presenter::dismissed
        app.preNotice = notifications::preNotice
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // startCommand returns at once; the real work runs on the app's job scope after the app
        // reports ready.
        ma.jobs.launch {
            ma.ready.first { it }
            // The service may have been destroyed while waiting for readiness.
            if (!running) return@launch
            if (intent?.action == VERIFY_SETUP) {
                // Only one setup check runs, and only before onboarding and before the session
                // loop has been prepared.
                if (!ma.settings.value.onboardingComplete &&
                    !prepared &&
                    setupCheck == null
                ) {
                    // Keep the CPU awake through the bounded setup check.
                    sessionWakeLock.acquire(100_000)
                    setupCheck = SetupReminderCheck(this@SessionService, handler) { monitor.interactive }
                        .also { it.start() }
                }
                return@launch
            }
            if (!ma.settings.value.onboardingComplete) {
                // Without onboarding there is no session to run, so the service stops unless a
                // setup check still needs it.
                if (setupCheck == null) stopSelf()
                return@launch
            }
            setupCheck?.close()
            setupCheck = null
            val engine = ma.engine
            // START only begins a session from STOPPED; an existing session is left as it is.
            if (intent?.action == START && engine.state.value.session == SessionState.STOPPED) {
                engine.startSession()
            }
            if (!prepared) {
                prepared = true
                monitor.start()
                ma.breakAlarm = ::checkAlarm
                ma.breakActivityFocused = presenter::activityFocused
                // Re-present a break that is still queued.
                engine.state.value.queuedBreak?.let { pending ->
                    ma.breakDue?.invoke(pending.kind, pending.strict)
                }
                refreshNotification()
                handler.post(step)
            }
        }
        // Computed from the intent alone, before the coroutine runs: a killed setup check is not
        // restarted, a session service is.
        return if (intent?.action == VERIFY_SETUP) START_NOT_STICKY else START_STICKY
    }

    private val step = object : Runnable {
        override fun run() {
            val app = ma
            val engine = app.engine
            val now = SystemClock.elapsedRealtime()
            // Gaps are measured only between consecutive ticks that both saw a running session on
            // an interactive screen. Example: ticks at 10_000 and 11_020 record 1_020; if the
            // previous tick was not on-screen work, lastStepAt is null and nothing is recorded.
            val onScreenWork = monitor.interactive &&
                engine.state.value.session == SessionState.RUNNING
            lastStepAt?.let {
                if (onScreenWork) app.recordBackgroundTickGap(now - it)
            }
            lastStepAt = if (onScreenWork) now else null
            monitor.sample(app.settings.value)
            presenter.poll()
            // The wake lock, alarm and notification updates come after the tick so they read the
            // state it produced.
            engine.tick()
            updateWakeLock()
            updateAlarm()
            refreshNotification()
            val idle = engine.state.value.session == SessionState.STOPPED &&
                engine.state.value.currentBreak == null
            if (idle) {
                stopSelf()
            } else {
                // One second while interactive, five seconds otherwise; screenChanged and
                // checkAlarm cut a pending delay short.
                handler.postDelayed(this, if (monitor.interactive) 1_000 else 5_000)
            }
        }
    }

    private fun currentNotice(): SessionNotice {
        val app = ma
        return SessionNotice.from(app.engine.state.value, app.settings.value, monitor.interactive)
    }

    private fun refreshNotification() {
        val notice = currentNotice()
        val now = SystemClock.elapsedRealtime()
        // An unchanged notice is re-posted at most every 15 seconds; a changed notice posts at
        // once. With one-second ticks and a steady notice, posts land at 0, 15_000, 30_000 and so
        // on.
        if (notice == displayedNotice && now - lastNotification < 15_000) return
        notifications.updateSession(notice)
        lastNotification = now
        displayedNotice = notice
    }

    /** Screen on/off: drop the in-flight tick gap and tick again at once. */
    internal fun screenChanged() {
        lastStepAt = null
        handler.removeCallbacks(step)
        handler.post(step)
    }

    private data class ScheduledAlarm(val atElapsedMs: Long, val exact: Boolean)

    private fun updateWakeLock() {
        val state = ma.engine.state.value
        /**
         * The lock is held only on an interactive screen, during an active break or while a
         * running session counts down at least one enabled schedule.
         */
        val needsTimerCoverage = monitor.interactive && (
            state.activeBreak != null ||
                (
                    state.session == SessionState.RUNNING &&
                        state.currentBreak == null &&
                        BreakKind.entries.any { ma.settings.value.schedule(it).enabled }
                    )
            )
        if (!needsTimerCoverage) {
            if (sessionWakeLock.isHeld) sessionWakeLock.release()
            nextWakeRenewal = 0
            return
        }
        val now = SystemClock.elapsedRealtime()
        /**
         * Each acquire lasts 25 seconds and is renewed after 15, so coverage overlaps by 10
         * seconds; e.g. acquired at 100_000, renewed at the first tick at or after 115_000, while
         * the lock would lapse at 125_000.
         */
        if (now < nextWakeRenewal && sessionWakeLock.isHeld) return
        // Acquire before recording the new deadline so a rejected platform call
        // cannot advance the renewal time.
        sessionWakeLock.acquire(25_000)
        nextWakeRenewal = now + 15_000
    }

    /** Fired by the break alarm: runs a tick at once. */
    internal fun checkAlarm() {
        // The fired alarm is gone, so forgetting it makes updateAlarm in this tick arm a fresh
        // one.
        lastAlarm = null
        handler.removeCallbacks(step)
        // Runs synchronously instead of posting, so the tick happens while the alarm delivery is
        // being handled.
        step.run()
    }

    /**
     * Arm a single wake-up for the earliest enabled schedule deadline while
     * the session runs on an interactive screen outside a break; cancel it
     * otherwise. An alarm already armed close to the wanted time, with the
     * same exactness, is left in place.
     */
    private fun updateAlarm() {
        val state = ma.engine.state.value
        val settings = ma.settings.value
        val monitoring = state.session == SessionState.RUNNING &&
            monitor.interactive &&
            state.currentBreak == null
        val earliestDeadline = if (monitoring) {
            BreakKind.entries
                .filter { settings.schedule(it).enabled }
                .minOfOrNull(state::remaining)
        } else {
            null
        }
        if (earliestDeadline == null) {
            // cancel is only called when an alarm was armed by this service.
            if (lastAlarm != null) alarms.cancel()
            lastAlarm = null
            return
        }
        val wanted = NotificationSchedule.alarmAt(SystemClock.elapsedRealtime(), earliestDeadline)
        val exactAvailable = alarms.exactAllowed
        val scheduled = lastAlarm
        // Re-arming is skipped when exactness is unchanged and the target moved less than 1.5
        // seconds. Example: armed at 60_000, wanted 61_200 keeps it; wanted 61_600, or a change in
        // exact permission, re-arms.
        if (scheduled != null &&
            exactAvailable == scheduled.exact &&
            abs(wanted - scheduled.atElapsedMs) < 1_500
        ) {
            return
        }
        // schedule reports whether the alarm was set exact, which is kept for the next comparison.
        lastAlarm = ScheduledAlarm(wanted, alarms.schedule(wanted))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the presenter adapt the shown break to the new configuration.
        presenter.rotate()
    }

    override fun onDestroy() {
        // Cleared first so a start coroutine still waiting on readiness returns without touching
        // the closed service.
        running = false
        handler.removeCallbacks(step)
        setupCheck?.close()
        val app = ma
        // A verification interrupted by the service ending counts as failed.
        if (app.setupVerification.value.inProgress) {
            app.setupVerification.value = SetupVerificationStatus.FAILED
        }
        monitor.close()
        if (sessionWakeLock.isHeld) sessionWakeLock.release()
        alarms.cancel()
        presenter.close()
        // The app hooks are cleared so the app no longer calls into the destroyed service or its
        // presenter.
        ma.breakAlarm = null
        ma.breakActivityFocused = null
        ma.breakHidden = null
        ma.breakDue = null
        ma.breakEnded = null
        ma.preNotice = null
        ma.saveSnapshot()
        // The break notification is kept while a break is still current, since the break outlives
        // the service.
        if (ma.engine.state.value.currentBreak == null) {
            notifications.clearBreak()
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val START = "com.zaltefen.ma.SESSION_START"
        private const val VERIFY_SETUP = "com.zaltefen.ma.VERIFY_SETUP"

        /** Whether the service is currently created in this process. */
        var running = false
            private set
        const val PAUSE = "com.zaltefen.ma.SESSION_PAUSE"
        const val SKIP = "com.zaltefen.ma.BREAK_SKIP"
        const val OPEN_BREAK = "com.zaltefen.ma.BREAK_OPEN"

        /** The open break's identity, carried by every break action. */
        const val BREAK_TOKEN = "break_token"

        /**
         * A plain start with no action; onStartCommand resumes the tick loop if onboarding is
         * complete.
         */
        fun recoverFromAlarm(context: Context) {
            try {
                context.startForegroundService(Intent(context, SessionService::class.java))
            } catch (_: IllegalStateException) {
                // Starting the service may be refused; ignore.
            } catch (_: SecurityException) {
                // Starting the service may be refused; ignore.
            }
        }

        /**
         * Moves verification to RUNNING only when onboarding is not complete, no check is in
         * progress and setupRequirements reports granted; a refused start marks it FAILED.
         */
        fun verifySetup(context: Context) {
            val app = context.ma
            if (app.settings.value.onboardingComplete ||
                app.setupVerification.value.inProgress
            ) {
                return
            }
            if (!setupRequirements(context).granted) {
                app.setupVerification.value = SetupVerificationStatus.FAILED
                return
            }
            app.setupVerification.value = SetupVerificationStatus.RUNNING
            try {
                context.startForegroundService(
                    Intent(context, SessionService::class.java).setAction(VERIFY_SETUP),
                )
            } catch (_: IllegalStateException) {
                app.setupVerification.value = SetupVerificationStatus.FAILED
            } catch (_: SecurityException) {
                app.setupVerification.value = SetupVerificationStatus.FAILED
            }
        }

        /**
         * compareAndSet lets only one caller move READY_TO_LEAVE to RUNNING; any other state
         * returns without opening the home screen.
         */
        fun goHomeForSetup(context: Context) {
            val app = context.ma
            if (!app.setupVerification.compareAndSet(
                    SetupVerificationStatus.READY_TO_LEAVE,
                    SetupVerificationStatus.RUNNING,
                )
            ) {
                return
            }
            try {
                context.startActivity(
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: ActivityNotFoundException) {
                app.setupVerification.value = SetupVerificationStatus.FAILED
                context.stopService(Intent(context, SessionService::class.java))
            } catch (_: SecurityException) {
                app.setupVerification.value = SetupVerificationStatus.FAILED
                context.stopService(Intent(context, SessionService::class.java))
            }
        }

        /**
         * A no-op while running unless a new session is asked for, in which case START is sent
         * even to a running service.
         */
        fun ensure(context: Context, newSession: Boolean = false) {
            if (running && !newSession) return
            val intent = Intent(context, SessionService::class.java)
            if (newSession) intent.action = START
            context.startForegroundService(intent)
        }
    }
}
