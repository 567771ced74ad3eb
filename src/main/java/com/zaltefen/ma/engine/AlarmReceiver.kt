/*
 * Receives the broadcasts the app sends itself and the system's boot broadcast: the session
 * notification's Pause, a break reminder's Skip, AlarmScheduler's wake-up, and BOOT_COMPLETED.
 * Any of them may be what started the process, so the work waits on the app's job scope until
 * the app is ready, and goAsync keeps the broadcast open until that work is done.
 */
package com.zaltefen.ma.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.zaltefen.ma.ma
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Routes notification actions, the break alarm and device boot to the engine and service. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Read on arrival, so the alarm's lateness leaves out the wait for readiness.
        val receivedAt = SystemClock.elapsedRealtime()
        val app = context.ma
        // Null when onReceive is called outside a broadcast delivery.
        val pending: PendingResult? = goAsync()
        app.jobs.launch {
            try {
                app.ready.first { it }
                when (intent.action) {
                    // Refused by the engine while a strict break runs.
                    SessionService.PAUSE -> app.engine.pauseSession()
                    SessionService.SKIP -> {
                        // Only the break the reminder was posted for is skipped; a tap on an older
                        // reminder carries a stale token and changes nothing.
                        val token = intent.getLongExtra(SessionService.BREAK_TOKEN, 0L)
                        if (intent.hasExtra(SessionService.BREAK_TOKEN) &&
                            app.engine.state.value.currentBreak?.reminderToken == token
                        ) {
                            app.engine.skipActiveBreak()
                        }
                    }
                    AlarmScheduler.ALARM -> {
                        val target = intent.getLongExtra(AlarmScheduler.AT_ELAPSED, -1L)
                        app.recordAlarmDelivery(if (target >= 0) receivedAt - target else null)
                        // A prepared service installs breakAlarm; without it the service is
                        // (re)started and resumes its tick loop itself.
                        app.breakAlarm?.invoke() ?: SessionService.recoverFromAlarm(context)
                    }
                    // A session that was running before the boot comes back paused, and the next
                    // open of MainActivity shows the boot-pause notice.
                    Intent.ACTION_BOOT_COMPLETED -> app.markBootPause()
                }
            } finally {
                pending?.finish()
            }
        }
    }
}
