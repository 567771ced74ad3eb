/*
 * Presents the engine's queued break, preferring a full activity when the main window has focus
 * and otherwise showing a notification plus an overlay. After the activity starts, a 1.2-second
 * job re-presents without the activity if the same break is still queued; activityFocused cancels
 * that job. The notified flag carries across calls until clear resets it. dismissed, poll and
 * rotate feed overlay loss back to the engine and re-present.
 */
package com.zaltefen.ma.engine

import android.content.Context
import android.content.Intent
import android.provider.Settings

import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.ma
import com.zaltefen.ma.ui.break_.BreakActivity

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shows the queued break as an activity, or falls back to its notification and overlay. */
class BreakPresenter(
    private val context: Context,
    private val notifications: NotificationFactory,
    private val interactive: () -> Boolean
) {
    private val app = context.ma
    private val overlay = OverlayBreakController(context, ::dismissed)
    private var notified = false
    private var launchFallback: Job? = null

    fun present(allowActivity: Boolean = true) {
        val queued = app.engine.state.value.queuedBreak ?: return
        // A non-interactive screen or an active boot pause suppresses every form of presentation,
        // not just the activity.
        if (!interactive() || app.bootPause.value) return
        if (allowActivity && app.mainWindowFocused) {
            val activityStarted = runCatching {
                context.startActivity(BreakActivity.intent(context, queued).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
            if (activityStarted) {
                launchFallback?.cancel()
                // Re-present without the activity if the break is still queued after a short wait.
                launchFallback = app.jobs.launch {
                    delay(1200)
                    // Equality check leaves a newly queued different break alone, and
                    // allowActivity = false stops the fallback from relaunching the activity in a
                    // loop.
                    if (app.engine.state.value.queuedBreak == queued) present(allowActivity = false)
                }
                return
            }
        }
        val notificationShown = notifications.showBreak(queued, notified)
        // Once any notification has shown, notified stays true until clear and is passed to later
        // showBreak calls.
        notified = notified || notificationShown
        val overlayShown = overlay.show()
        app.recordBackgroundReminder(overlayShown, notificationShown)
    }

    fun activityFocused() {
        launchFallback?.cancel()
        launchFallback = null
        overlay.hide()
        notifications.clearBreak()
    }

    fun dismissed() {
        app.engine.onBreakDismissedBySystem()
        present(allowActivity = false)
    }

    fun poll() {
        // Losing overlay permission closes the overlay; if it had been showing, the break counts
        // as dismissed by the system and is re-presented without the activity.
        if (!Settings.canDrawOverlays(context)) {
            val wasShowing = overlay.showing
            overlay.close()
            if (wasShowing) {
                dismissed()
                return
            }
        } else if (app.mainWindowFocused && interactive() && app.engine.state.value.session == SessionState.RUNNING && app.engine.state.value.currentBreak == null) {
            // The overlay is prepared ahead of time only while a session runs with no break in
            // progress.
            overlay.prepare()
        }
    }

    fun rotate() {
        if (overlay.showing) {
            overlay.close()
            // A failed re-show after rotation is handled like a system dismissal.
            if (!overlay.show()) dismissed()
        }
    }

    /**
     * Unlike clear, this closes the overlay instead of only hiding it.
     */
    fun close() {
        clear()
        overlay.close()
    }

    fun clear() {
        launchFallback?.cancel()
        launchFallback = null
        overlay.hide()
        notifications.clearBreak()
        notified = false
    }
}
