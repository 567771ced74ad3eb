/*
 * Drives the engine, SessionService and AlarmReceiver under Robolectric on the real app container.
 * Time moves by advancing the shadow clock and idling the main looper, and until polls for results
 * that arrive asynchronously. Each test begins with start, which resets the shared container and
 * applies its settings; the restart test then builds new containers over the same stores.
 */
package com.zaltefen.ma.engine

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.zaltefen.ma.MaApp
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.Schedule
import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.data.BreakEventEntity
import com.zaltefen.ma.data.DayStats
import com.zaltefen.ma.data.StatsStore
import com.zaltefen.ma.ma
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class EngineAndServiceTest {
    private val app = ApplicationProvider.getApplicationContext<MaApp>()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Polls for up to 10 s of wall time, running queued main-looper work and sleeping 5 ms between
     * checks, then fails with "timed out".
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            looper.idle()
            Thread.sleep(5)
        }
    }

    /** The app's container, ready, with [settings] applied. */
    private fun start(settings: MaSettings): AppContainer = app.ma.also { ma ->
        until { ma.ready.value }
        // DataStore instances outlive a Robolectric test, so each test starts from a reset app.
        ma.resetAll()
        // Waiting for the defaults before editing keeps the reset from arriving after the edit and
        // undoing it.
        until { ma.settings.value == MaSettings() }
        ma.edit { settings }
        until { ma.settings.value == settings }
    }

    /** Robolectric does not register manifest receivers from a binary resource APK: deliver by hand. */
    private fun receive(intent: Intent) {
        AlarmReceiver().onReceive(app, intent)
        looper.idle()
    }

    /**
     * A new container over the same context reads back what the first one stored.
     */
    private fun restarted() = AppContainer(app).also { until { it.ready.value } }

    private fun AppContainer.pass(sec: Long) {
        // One tick per call however far the clock moves; pass(30) still takes 30 s off the
        // countdown, so the engine counts elapsed clock time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(sec))
        engine.tick()
    }

    @Test
    fun engineRunsBreaksAndRecordsOutcomes() {
        val ma = start(MaSettings(micro = Schedule(intervalSec = 60, durationSec = 20)))
        val e = ma.engine
        e.startSession()
        ma.pass(30)
        assertEquals(30, e.state.value.microRemainingSec)
        ma.pass(30)
        // At zero the break is only queued; it becomes active, with the full 20 s, once
        // onBreakPresented is called.
        assertEquals(BreakKind.MICRO, e.state.value.queuedBreak?.kind)
        e.onBreakPresented()
        assertEquals(20, e.state.value.activeBreak?.remainingSec)
        ma.pass(20)
        assertNull(e.state.value.currentBreak)
        assertEquals(60, e.state.value.microRemainingSec)
        e.requestBreak(BreakKind.MICRO)
        assertTrue(e.skipActiveBreak())
        ma.pass(60)
        ma.pass(299)
        assertNotNull(e.state.value.queuedBreak)
        ma.pass(1)
        // After the skip the next break queues at 60 s and still waits 299 s later; one more
        // second, 300 in all, drops it as missed.
        assertNull(e.state.value.queuedBreak)
        // A strict break is neither skipped, paused nor missed.
        ma.edit { it.copy(micro = it.micro.copy(strict = true)) }
        until { ma.settings.value.micro.strict }
        e.requestBreak(BreakKind.MICRO)
        assertFalse(e.skipActiveBreak())
        assertFalse(e.pauseSession())
        ma.pass(600)
        assertEquals(true, e.state.value.queuedBreak?.strict)
        e.onBreakPresented()
        ma.pass(20)
        assertNull(e.state.value.currentBreak)

        var events = emptyList<BreakEventEntity>()
        // Poll until all four events are stored.
        until { events = runBlocking { ma.stats.events.first() }; events.size == 4 }
        assertEquals(listOf("COMPLETED", "SKIPPED", "MISSED", "COMPLETED"), events.map { it.outcome })
        assertEquals(listOf(20, 20, 20, 20), events.map { it.plannedSec })
        assertEquals(listOf(false, false, false, true), events.map { it.strict })
        val today = StatsStore.summarize(events, runBlocking { ma.stats.active.first() }).today
        assertEquals(DayStats(completed = 2, skipped = 1, missed = 1, active = 120), today)
    }

    @Test
    fun serviceTicksNotifiesArmsAlarmAndTakesActions() {
        val ma = start(MaSettings(onboardingComplete = true))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        SessionService.ensure(app, newSession = true)
        // The service is built from the intent that ensure started, then created and given its
        // start command.
        val service = Robolectric.buildService(SessionService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(SessionState.RUNNING, ma.engine.state.value.session)
        assertEquals(595, ma.engine.state.value.microRemainingSec)

        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        val pause = notes.getNotification(NotificationFactory.SESSION_ID).actions.single()
        assertEquals(app.getString(R.string.home_pause), pause.title)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // The exact alarm uses elapsed realtime and fires when the micro countdown, 595 s, reaches
        // zero.
        assertEquals(SystemClock.elapsedRealtime() + 595_000, alarm.triggerAtTime)
        receive(shadowOf(alarm.operation).savedIntent)
        until { ma.backgroundStatus.value.alarmDeliveries == 1 }

        ma.engine.requestBreak(BreakKind.MICRO)
        val token = ma.engine.state.value.queuedBreak!!.reminderToken
        val skip = notes.getNotification(1002).actions.single { it.title == app.getString(R.string.notif_action_skip) }
        // A skip carrying a token one below the queued break's is ignored, and the break stays.
        receive(Intent(SessionService.SKIP).putExtra(SessionService.BREAK_TOKEN, token - 1))
        assertNotNull(ma.engine.state.value.queuedBreak)
        receive(shadowOf(skip.actionIntent).savedIntent)
        until { ma.engine.state.value.currentBreak == null }
        // The real skip action ends the break and removes notification 1002.
        assertNull(notes.getNotification(1002))
        receive(shadowOf(pause.actionIntent).savedIntent)
        until { ma.engine.state.value.session == SessionState.PAUSED_USER }
        service.destroy()
        looper.idle()
    }

    @Test
    fun stateAndSettingsSurviveRestartAndBoot() {
        val ma = start(MaSettings(onboardingComplete = true, micro = Schedule(intervalSec = 120)))
        ma.engine.startSession()
        ma.pass(30)
        // Wait until the stored snapshot equals the live state, so the restarted container reads
        // the current one.
        until { runBlocking { ma.stateStore.read() }?.state == ma.engine.state.value }
        val second = restarted()
        assertEquals(ma.settings.value, second.settings.value)
        assertEquals(90, second.engine.state.value.microRemainingSec)
        assertEquals(ma.engine.state.value, second.engine.state.value)

        // Moving the save time back 12 h and 1 ms makes the snapshot stale: the restarted engine
        // restarts both countdowns at 120 and 1,800 but keeps the 30 s of accumulated activity and
        // the RUNNING session.
        val old = ma.engine.snapshot().let { it.copy(savedAtEpochMs = it.savedAtEpochMs - 12 * 3_600_000L - 1) }
        runBlocking { ma.stateStore.write(old) }
        val stale = restarted().engine.state.value
        assertEquals(listOf(120, 1800, 30), listOf(stale.microRemainingSec, stale.longRemainingSec, stale.activeAccumSec))
        assertEquals(SessionState.RUNNING, stale.session)

        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // The manifest registers AlarmReceiver for the boot broadcast, though the test still
        // delivers it by hand.
        assertEquals(AlarmReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(boot, 0).single().activityInfo.name)
        // Boot stores the session as PAUSED_USER and sets bootPause, and both survive another
        // restart.
        receive(boot)
        until { runBlocking { ma.stateStore.read() }?.state?.session == SessionState.PAUSED_USER }
        assertTrue(ma.bootPause.value)
        val booted = restarted()
        assertEquals(SessionState.PAUSED_USER, booted.engine.state.value.session)
        assertTrue(booted.bootPause.value)
    }
}
