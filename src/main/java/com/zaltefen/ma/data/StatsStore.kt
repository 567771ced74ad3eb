/*
 * Wraps the Room stats database. It records break events, spreads active time across calendar
 * days, prunes old rows and turns raw rows into a StatsSummary. The events and active Flows come
 * straight from the DAO, and summarize is a pure function over their lists. Day boundaries use the
 * system default time zone throughout.
 */
package com.zaltefen.ma.data

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.room.Room
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class StatsStore(context: Context) {
    private val dao = Room.databaseBuilder(context, MaDatabase::class.java, "ma-stats.db").build().stats()
    val events = dao.events()
    val active = dao.active()

    suspend fun record(event: BreakEventEntity) = dao.insert(event)
    @RequiresApi(Build.VERSION_CODES.O)
    suspend fun addActive(end: Long, seconds: Int) {
        val zone = ZoneId.systemDefault(); val start = end - seconds * 1000L
        // Split the active span at local midnights so each day gets its own share.
        var begin = start
        while (begin < end) {
            val date = day(begin, zone)
            val next = minOf(end, date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())
            // Each share is a difference of floored offsets from start, so no second is lost or
            // counted twice. For example, a 90 s span ending 30.5 s after midnight gives 59 s
            // before midnight and 31 s after, 90 in all.
            val delta = (next - start) / 1000 - (begin - start) / 1000
            // A zero share, such as a sub-second slice, writes nothing.
            if (delta > 0) dao.addActive(date.toString(), delta)
            begin = next
        }
    }
    @RequiresApi(Build.VERSION_CODES.O)
    suspend fun prune() {
        // Keeps today plus the 364 days before it. Events are cut at the start of the cutoff day,
        // and day rows are cut by ISO date text, which sorts in date order.
        val zone = ZoneId.systemDefault(); val cutoff = LocalDate.now(zone).minusDays(364)
        dao.pruneEvents(cutoff.atStartOfDay(zone).toInstant().toEpochMilli()); dao.pruneDays(cutoff.toString())
    }
    suspend fun clear() = dao.clear()

    companion object {
        @RequiresApi(Build.VERSION_CODES.O) private fun day(time: Long, zone: ZoneId): LocalDate = Instant.ofEpochMilli(time).atZone(zone).toLocalDate()
        @RequiresApi(Build.VERSION_CODES.O) fun summarize(events: List<BreakEventEntity>, active: List<DailyActive>, today: LocalDate = LocalDate.now()): StatsSummary {
            val zone = ZoneId.systemDefault(); val byDay = events.groupBy { day(it.endedAt, zone) }
            // Manual and automatic completions both count.
            fun completed(day: LocalDate) = byDay[day].orEmpty().count { it.outcome == "COMPLETED" || it.outcome == "COMPLETED_AUTO" }
            val todayEvents = byDay[today].orEmpty()
            val stats = DayStats(completed(today), todayEvents.count { it.outcome == "SKIPPED" }, todayEvents.count { it.outcome == "MISSED" }, active.firstOrNull { it.date == today.toString() }?.seconds ?: 0L)
            // Seven days, oldest first and ending with today, each paired with its completion
            // count.
            val week = (6 downTo 0).map { today.minusDays(it.toLong()) }.map { it to completed(it) }
            // With nothing completed today, the streak counts back from yesterday. For example,
            // completions yesterday and the day before, with none today, give 2.
            var countDay = today; if (stats.completed <= 0) countDay = countDay.minusDays(1)
            var streak = 0; while (completed(countDay) > 0) { streak++; countDay = countDay.minusDays(1) }
            return StatsSummary(stats, week, streak)
        }
    }
}
