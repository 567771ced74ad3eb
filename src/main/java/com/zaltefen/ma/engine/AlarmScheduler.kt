/*
 * Arms the session's single wake-up alarm on the elapsed-realtime clock, so a due break is caught
 * even when the service's own ticks are held back. Every call builds the same PendingIntent to
 * AlarmReceiver, so a new schedule replaces the armed alarm and cancel removes it. The target time
 * rides along as an extra, from which the receiver measures how late the alarm came.
 */
package com.zaltefen.ma.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** Arms and cancels the one break alarm that reaches [AlarmReceiver]. */
class AlarmScheduler(private val context: Context) {
    private val manager = context.getSystemService(AlarmManager::class.java)

    /** Exact alarms need no grant before API 31; from then on the user must allow them. */
    val exactAllowed: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()

    /**
     * Arms the alarm for [atElapsedMs] on the elapsed-realtime clock, waking the device and
     * firing in Doze too. Returns true when it was set exact, false when only an inexact alarm
     * was allowed.
     */
    fun schedule(atElapsedMs: Long): Boolean {
        val exact = exactAllowed
        val intent = pending(atElapsedMs)
        if (exact) {
            manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsedMs, intent)
        } else {
            manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsedMs, intent)
        }
        return exact
    }

    /** Extras play no part in matching, so the PendingIntent built here finds the armed one. */
    fun cancel() = manager.cancel(pending(null))

    private fun pending(atElapsedMs: Long?): PendingIntent = PendingIntent.getBroadcast(
        context,
        REQUEST_ALARM,
        Intent(context, AlarmReceiver::class.java).setAction(ALARM).apply {
            atElapsedMs?.let { putExtra(AT_ELAPSED, it) }
        },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        const val ALARM = "com.zaltefen.ma.BREAK_ALARM"

        /** The alarm's target time on the elapsed-realtime clock, as a Long extra. */
        const val AT_ELAPSED = "at_elapsed_ms"
        private const val REQUEST_ALARM = 1
    }
}
