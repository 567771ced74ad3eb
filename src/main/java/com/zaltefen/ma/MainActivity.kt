/*
 * Hosts the Compose UI and connects this activity's lifecycle to the app-level state reached
 * through ma. The start, stop, pause, focus and touch callbacks report visibility, focus and
 * interaction. onCreate holds the splash screen until ready turns true and themes the content from
 * settings. It also launches two coroutines: one reapplies the locale on every settings emission,
 * and one runs each time the activity enters RESUMED. The resume block chooses between the
 * boot-pause notice and starting the session service, handles a break-open intent, shows preview
 * toasts and reopens a queued break. firstResume is shared between onCreate and that block so that
 * autostart runs at most once per fresh creation.
 */
package com.zaltefen.ma

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.engine.SessionService
import com.zaltefen.ma.i18n.LocaleController
import com.zaltefen.ma.ui.MaRoot
import com.zaltefen.ma.ui.break_.BreakActivity
import com.zaltefen.ma.ui.theme.MaTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /** True until the first resume after a fresh (not restored) creation;
     *  gates the session autostart. */
    private var firstResume = true

    // Count touches on the main screen as user activity.
    override fun onUserInteraction() {
        super.onUserInteraction()
        ma.engine.recordInteraction()
    }

    // Report main-window focus to the app; gaining focus also counts as
    // user interaction.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        ma.mainWindowFocused = hasFocus
        if (hasFocus) ma.engine.recordInteraction()
    }

    // Report whether this activity is the visible one.
    override fun onStart() {
        super.onStart()
        ma.mainActivityVisible = true
    }

    override fun onStop() {
        ma.mainActivityVisible = false
        super.onStop()
    }

    // Drop focus as soon as the activity pauses.
    override fun onPause() {
        ma.mainWindowFocused = false
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A restored instance has a non-null bundle, so firstResume starts false and the autostart
        // branch below never fires for it.
        firstResume = savedInstanceState == null
        // Keep the system splash on screen until the app is ready.
        installSplashScreen().setKeepOnScreenCondition { !ma.ready.value }
        // installSplashScreen runs before this call because the splash-screen library requires
        // that order.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val settings by ma.settings.collectAsStateWithLifecycle()
            MaTheme(settings.theme) { MaRoot() }
        }

        // Reapply the per-app locale whenever the setting changes.
        lifecycleScope.launch {
            // Suspends until ready first holds true, then collects for as long as lifecycleScope
            // lives, so locale changes still apply while the activity is stopped.
            ma.ready.first { it }
            ma.settings.collect { LocaleController.apply(it.locale) }
        }

        // On every resume once the app is ready: boot-pause notice, session
        // autostart, break-open intents, preview toasts and queued-break
        // re-surface.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block when the activity drops below RESUMED and
            // restarts it on the next resume, so the preview collector inside lives only while
            // resumed.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ma.ready.first { it }
                // Read and cleared before anything else, so later resumes of the same instance
                // never autostart.
                val autoStart = firstResume
                firstResume = false
                val s = ma.engine.state.value
                val settings = ma.settings.value
                // A pending boot pause takes precedence: on that resume neither the service start
                // nor the autostart runs.
                if (ma.bootPause.value) {
                    // Acknowledge the boot pause with a toast.
                    Toast.makeText(this@MainActivity, R.string.home_boot_pause, Toast.LENGTH_LONG).show()
                    ma.acknowledgeBoot()
                } else if (settings.onboardingComplete) {
                    when {
                        // A PAUSED_USER session, or a STOPPED one without autostart, matches no
                        // branch and is left alone; the extra true argument is passed only on
                        // autostart.
                        s.session == SessionState.RUNNING || s.session == SessionState.PAUSED_IDLE ->
                            SessionService.ensure(this@MainActivity)
                        // On the first resume, start a stopped session if the
                        // preference asks for it.
                        autoStart && s.session == SessionState.STOPPED &&
                            settings.startSessionOnOpen ->
                            SessionService.ensure(this@MainActivity, true)
                    }
                }

                handleBreakIntent()

                // Toast for upcoming-break previews while on screen.
                launch {
                    // This collect does not end on its own and finishes only when
                    // repeatOnLifecycle cancels the block.
                    ma.previewEvents.collect { kind ->
                        Toast.makeText(
                            this@MainActivity,
                            if (kind == BreakKind.MICRO) R.string.notif_pre_micro else R.string.notif_pre_long,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // State is read again here rather than reusing s, which was taken before
                // handleBreakIntent ran.
                val queuedBreak = ma.engine.state.value.queuedBreak
                // Re-surface a queued break unless the user paused the session.
                if (queuedBreak != null &&
                    ma.engine.state.value.session != SessionState.PAUSED_USER
                ) {
                    startActivity(BreakActivity.intent(this@MainActivity, queuedBreak))
                }
            }
        }
    }

    /** Handles a new intent right away only when the app is ready and this
     *  activity is resumed; otherwise the resume handler picks it up. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so handleBreakIntent, which reads intent, sees it, whether it runs
        // now or on the next resume.
        setIntent(intent)
        if (ma.ready.value && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            handleBreakIntent()
        }
    }

    /** Handles a break-open intent once: if no break is running, requests the
     *  enabled kind that is due soonest, then shows the current break. */
    private fun handleBreakIntent() {
        if (intent.action == SessionService.OPEN_BREAK) {
            // Clearing the action makes the intent one-shot, so a later resume holding the same
            // Intent skips it.
            intent.action = null
            val app = ma
            if (app.engine.state.value.currentBreak == null) {
                // Pick the enabled kind with the least time remaining.
                val settings = app.settings.value
                // Example: with both kinds enabled and remaining values of 120 for MICRO and 900
                // for LONG, MICRO is requested; with no kind enabled, pick is null and nothing is
                // requested.
                val pick = BreakKind.entries
                    .filter { settings.schedule(it).enabled }
                    .minByOrNull { app.engine.state.value.remaining(it) }
                if (pick != null) {
                    app.engine.requestBreak(pick)
                }
            }
            // State is re-read after the request, so a break that was already running or was just
            // created opens; if none exists, nothing is shown.
            app.engine.state.value.currentBreak?.let { ab ->
                SessionService.ensure(this)
                startActivity(BreakActivity.intent(this, ab))
            }
        }
    }
}
