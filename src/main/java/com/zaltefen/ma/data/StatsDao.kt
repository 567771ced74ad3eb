/*
 * Room access to break events and per-day active seconds. Reads are ordered Flows, and writes,
 * pruning and clearing are suspend calls.
 */
package com.zaltefen.ma.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
abstract class StatsDao {
    @Insert
    abstract suspend fun insert(event: BreakEventEntity)
    @Query("SELECT * FROM break_events ORDER BY endedAt")
    abstract fun events(): Flow<List<BreakEventEntity>>
    @Query("SELECT * FROM daily_active ORDER BY date")
    abstract fun active(): Flow<List<DailyActive>>
    @Insert(onConflict = OnConflictStrategy.IGNORE) abstract suspend fun ensureDay(day: DailyActive)
    @Query("UPDATE daily_active SET seconds = seconds + :seconds WHERE date = :date") abstract suspend fun increment(date: String, seconds: Long)
    /**
     * The zero row goes in first and is ignored if the date already exists, so the UPDATE always
     * finds a row and repeated calls add up instead of overwriting.
     */
    open suspend fun addActive(day: String, seconds: Long) { ensureDay(DailyActive(day, 0)); increment(day, seconds) }
    @Query("DELETE FROM break_events WHERE endedAt < :cutoff") abstract suspend fun pruneEvents(cutoff: Long)
    @Query("DELETE FROM daily_active WHERE date < :cutoff") abstract suspend fun pruneDays(cutoff: String)
    @Query("DELETE FROM break_events") abstract suspend fun clearEvents()
    @Query("DELETE FROM daily_active") abstract suspend fun clearDays()
    /**
     * Empties both tables, events first.
     */
    open suspend fun clear() { clearEvents(); clearDays() }
}
