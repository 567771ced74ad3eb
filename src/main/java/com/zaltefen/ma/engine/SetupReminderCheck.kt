/*
 * Runs a one-shot check, from a service, that the user can leave the app and then confirm a window
 * drawn over other apps. start records readiness and posts poll, which asks SetupVerificationTimer
 * for each next step and shows the hint overlay, then the confirm overlay. Every path ends in
 * finish, which stores PASSED or FAILED, removes callbacks, closes both overlays and stops the
 * service; the closed flag makes the first outcome final.
 */
package com.zaltefen.ma.engine

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Handler
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaltefen.ma.MainActivity
import com.zaltefen.ma.R
import com.zaltefen.ma.ma
import com.zaltefen.ma.ui.components.MaCard

class SetupReminderCheck(private val service: SessionService, private val handler: Handler, private val interactive: () -> Boolean) {
    private val app = service.ma
    /**
     * Built with the check, so the timer's 30-second limit for leaving the app counts from
     * construction, not from start.
     */
    private val timer = SetupVerificationTimer(SystemClock.elapsedRealtime())
    private val hint = OverlayBreakController(service, detached = { finish(false) }, passiveHint = true) {
        Image(painterResource(R.mipmap.ic_launcher), contentDescription = null, modifier = Modifier.size(120.dp))
    }
    private val overlay = OverlayBreakController(service, detached = { finish(false) }) {
        MaCard {
            Text(stringResource(R.string.onboarding_background_window))
            Button(
                onClick = ::confirm
            ) {
                Text(stringResource(R.string.onboarding_background_confirm))
            }
        }
    }
    private var closed = false

    fun start() {
        // Both overlays are prepared up front; if either fails, or the main activity is not
        // showing, the check fails at once.
        if (setupRequirements(service).granted && app.mainActivityVisible && overlay.prepare() && hint.prepare()) {
            app.setupVerification.value = SetupVerificationStatus.READY_TO_LEAVE
            handler.post(poll)
        } else finish(false)
    }

    internal fun confirm() {
        // Requirements are read again here, so a permission revoked after start fails the check.
        val passed = !app.mainActivityVisible && interactive() && setupRequirements(service).granted
        if (passed) try {
            service.startActivity(Intent(service, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        } catch (_: ActivityNotFoundException) {
        } catch (_: SecurityException) {
        }
        // Runs even when the launch throws, so a failed launch still reports the check as passed.
        finish(passed)
    }

    /**
     * Posted when the confirm window appears; 40 seconds without a confirm or skip fails the
     * check.
     */
    private val expire = Runnable { finish(false) }

    // Polls every 500 ms until the user has left the app, then shows the hint and later the check window.
    private val poll = object : Runnable {
        override fun run() {
            if (closed) return
            when (timer.tick(SystemClock.elapsedRealtime(), app.mainActivityVisible, interactive())) {
                SetupVerificationStep.WAIT -> handler.postDelayed(this, 500)
                SetupVerificationStep.SHOW_HINT -> if (hint.show()) handler.postDelayed(this, 500) else finish(false)
                SetupVerificationStep.SHOW_WINDOW -> {
                    hint.close()
                    // Polling stops here; from now on only confirm, skip or expire ends the check.
                    if (overlay.show()) handler.postDelayed(expire, 40_000)
                    else finish(false)
                }
                SetupVerificationStep.FAIL -> finish(false)
            }
        }
    }

    private fun finish(passed: Boolean) {
        // Later calls are ignored, so a skip, expire or confirm after the first outcome changes
        // nothing.
        if (closed) return
        app.setupVerification.value = if (passed) SetupVerificationStatus.PASSED else SetupVerificationStatus.FAILED
        close()
        service.stopSelf()
    }

    fun close() {
        closed = true
        handler.removeCallbacks(poll)
        handler.removeCallbacks(expire)
        hint.close()
        overlay.close()
    }
}
