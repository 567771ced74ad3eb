/*
 * Checks the app's rules in isolation: SettingsValidator repairing bad settings,
 * NotificationSchedule's notice crossing and alarm time, IdleClassifier's status choice, and
 * StatsStore's day split, weekly counts and streak. Only the stats test touches app state; it
 * writes through the container's real StatsStore, so it clears the store first and reads the
 * active totals back before summarizing.
 */
package com.zaltefen.ma.core

import androidx.test.core.app.ApplicationProvider
import com.zaltefen.ma.MaApp
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.Schedule
import com.zaltefen.ma.core.model.SettingsValidator
import com.zaltefen.ma.data.BreakEventEntity
import com.zaltefen.ma.data.DailyActive
import com.zaltefen.ma.data.DayStats
import com.zaltefen.ma.data.StatsStore
import com.zaltefen.ma.engine.IdleClassifier
import com.zaltefen.ma.engine.IdleStatus
import com.zaltefen.ma.engine.NotificationSchedule
import com.zaltefen.ma.ma
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun settingsValidatorKeepsRanges() {
        val v = SettingsValidator.validate(
            MaSettings(
                locale = "de", startSound = "bell", endSound = "none", volume = Float.NaN, idleThresholdSec = 45,
                micro = Schedule(intervalSec = 30, durationSec = 5),
                long = Schedule(intervalSec = 120, durationSec = 7200),
            ),
        )
        // "de" becomes "system", "bell" becomes "wood", the NaN volume becomes 0.7 and the 45 s
        // idle threshold becomes 60, while "none" is kept.
        assertEquals(listOf("system", "wood", "none", 0.7f, 60), listOf(v.locale, v.startSound, v.endSound, v.volume, v.idleThresholdSec))
        assertEquals(Schedule(intervalSec = 60, durationSec = 10), v.micro)
        assertEquals(Schedule(intervalSec = 3610, durationSec = 3600), v.long)
        assertEquals(18_000, SettingsValidator.schedule(Schedule(intervalSec = 99_999)).intervalSec)
        assertEquals(65, SettingsValidator.schedule(Schedule(intervalSec = 60, durationSec = 55)).intervalSec)
        assertEquals(1f, SettingsValidator.validate(MaSettings(volume = 3f)).volume)
        assertEquals(0f, SettingsValidator.validate(MaSettings(volume = -1f)).volume)
        assertTrue(SettingsValidator.isValid(Schedule(intervalSec = 65, durationSec = 55)))
        // isValid applies the same rules without repairing: 65 over 55 passes, 64 fails, and
        // 18,001 is above the 18,000 ceiling.
        assertFalse(SettingsValidator.isValid(Schedule(intervalSec = 64, durationSec = 55)))
        assertFalse(SettingsValidator.isValid(Schedule(intervalSec = 18_001)))
    }

    @Test
    fun preNoticeCrossingAndAlarmTime() {
        // For MICRO, 11 to 10 and 40 to 1 count as crossings, while 10 to 9 and 11 to 0 do not.
        assertTrue(NotificationSchedule.crossed(BreakKind.MICRO, 11, 10))
        assertTrue(NotificationSchedule.crossed(BreakKind.MICRO, 40, 1))
        assertFalse(NotificationSchedule.crossed(BreakKind.MICRO, 10, 9))
        assertFalse(NotificationSchedule.crossed(BreakKind.MICRO, 11, 0))
        // LONG uses another mark: 31 to 30 crosses, 40 to 31 does not.
        assertTrue(NotificationSchedule.crossed(BreakKind.LONG, 31, 30))
        assertFalse(NotificationSchedule.crossed(BreakKind.LONG, 40, 31))
        // alarmAt adds the seconds as milliseconds, 1,000 + 3 × 1,000 = 4,000, and a negative
        // count leaves the base time unchanged.
        assertEquals(4_000L, NotificationSchedule.alarmAt(1_000, 3))
        assertEquals(1_000L, NotificationSchedule.alarmAt(1_000, -5))
    }

    @Test
    fun idleClassification() {
        // 7,900 gives 7 and 5,999 gives 5, so part seconds are dropped; a negative value gives 0,
        // and 10,000,000 with 9,000,000 gives 600.
        assertEquals(7, IdleClassifier.secondsSinceActivity(42_500, 7_900))
        assertEquals(5, IdleClassifier.secondsSinceActivity(5_999, null))
        assertEquals(0, IdleClassifier.secondsSinceActivity(-100, null))
        assertEquals(600, IdleClassifier.secondsSinceActivity(10_000_000, 9_000_000))
        // contentApp is fixed to false and the threshold to 60; the defaults describe an unlocked,
        // permitted, idle screen, so each case changes only the inputs it names.
        fun classify(screenOn: Boolean = true, locked: Boolean = false, permission: Boolean = true, media: Boolean = false, idle: Int = 60, inMa: Boolean = true) =
            IdleClassifier.classify(screenOn, locked, permission, media, contentApp = false, idleForSec = idle, thresholdSec = 60, inMa = inMa)
        assertEquals(IdleStatus.SCREEN_OFF, classify(screenOn = false, media = true))
        assertEquals(IdleStatus.SCREEN_OFF, classify(locked = true))
        // Media keeps the status ACTIVE without usage permission, but with no media the missing
        // permission gives UNAVAILABLE.
        assertEquals(IdleStatus.ACTIVE, classify(permission = false, media = true))
        assertEquals(IdleStatus.ACTIVE, classify(inMa = false))
        assertEquals(IdleStatus.UNAVAILABLE, classify(permission = false))
        // Idle time equal to the threshold counts: 60 of 60 is IDLE, 59 is ACTIVE.
        assertEquals(IdleStatus.IDLE, classify())
        assertEquals(IdleStatus.ACTIVE, classify(idle = 59))
    }

    @Test
    fun statsSplitDaysAndCountStreaks() {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        fun midnight(daysAgo: Long) = today.minusDays(daysAgo).atStartOfDay(zone).toInstant().toEpochMilli()
        val stats = ApplicationProvider.getApplicationContext<MaApp>().ma.stats
        val active = runBlocking {
            stats.clear()
            stats.addActive(midnight(0) + 30_500, 90) // 59 s before midnight, 31 s after
            stats.addActive(midnight(0) + 40_000, 5) // adds to today's row
            stats.addActive(midnight(1) + 500, 1) // a sub-second slice before midnight writes no row
            stats.active.first()
        }
        // Today's 36 is the 31 s after midnight plus the 5 s slice; the day before yesterday has
        // no row.
        assertEquals(listOf(DailyActive("${today.minusDays(1)}", 60), DailyActive("$today", 36)), active)

        fun ev(daysAgo: Long, outcome: String) = BreakEventEntity(
            "$daysAgo$outcome", "MICRO", 0, midnight(daysAgo) + 12 * 3_600_000L, 20, outcome, false,
        )
        val events = listOf(
            ev(1, "COMPLETED"), ev(2, "COMPLETED_AUTO"), ev(4, "COMPLETED"), ev(3, "RESTED"),
            ev(0, "SKIPPED"), ev(0, "MISSED"), ev(1, "SKIPPED"),
        )
        val summary = StatsStore.summarize(events, active, today)
        assertEquals(DayStats(completed = 0, skipped = 1, missed = 1, active = 36), summary.today)
        // Seven days oldest first, each paired with its completions: COMPLETED_AUTO on day 2
        // counts, RESTED on day 3 does not, giving 0, 0, 1, 0, 1, 1, 0.
        assertEquals((6L downTo 0L).map { today.minusDays(it) }.zip(listOf(0, 0, 1, 0, 1, 1, 0)), summary.week)
        // With nothing completed today the streak counts back from yesterday; RESTED does not count.
        assertEquals(2, summary.streak)
        // A completion today extends the run to 3: today, yesterday and day 2, stopped by the
        // RESTED day 3.
        assertEquals(3, StatsStore.summarize(events + ev(0, "COMPLETED"), active, today).streak)
        // A single completion two days ago gives 0, because yesterday has none.
        assertEquals(0, StatsStore.summarize(listOf(ev(2, "COMPLETED")), active, today).streak)
    }
}
