/* The app root, Home and the break screen, driven through MainActivity / BreakActivity with the real container. */
package com.zaltefen.ma.ui

import android.app.NotificationManager
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zaltefen.ma.MainActivity
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.SessionState.*
import com.zaltefen.ma.engine.SessionService
import com.zaltefen.ma.ma
import com.zaltefen.ma.ui.break_.BreakActivity
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * Uses an empty compose rule, so each test launches its own MainActivity or BreakActivity through
 * ActivityScenario. The app container is reached through the application context.
 */
@RunWith(RobolectricTestRunner::class)
class HomeAndBreakTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val app get() = ctx.ma
    /**
     * Set only by tests that build a SessionService, so that cleanUp can destroy it.
     */
    private var service: ServiceController<SessionService>? = null

    // The DataStore delegates are process-wide singletons that outlive each test's app: clear them.
    @After fun cleanUp() {
        service?.destroy()
        // Off the main thread, which the stores' collectors need while the clear runs.
        val cleared = CoroutineScope(Dispatchers.IO).launch { app.settingsStore.clear(); app.stateStore.clear() }
        // `until` calls compose.waitForIdle between polls, which keeps the main thread working
        // while the IO job clears both stores.
        until { cleared.isCompleted }
    }

    private fun s(id: Int) = ctx.getString(id)
    private fun text(id: Int) = compose.onNodeWithText(s(id))
    /**
     * Checks the condition before each wait, so a condition that already holds returns without
     * idling. Otherwise it sleeps 10 ms and idles compose between polls, and it throws
     * IllegalStateException ("timed out") after 10 seconds of wall-clock time.
     */
    private fun until(c: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!c()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            compose.waitForIdle()
        }
    }
    /**
     * Waits for at least one node with the text instead of asserting at once, because the screens
     * may still be recomposing after a settings write.
     */
    private fun shows(id: Int) = until { compose.onAllNodesWithText(s(id)).fetchSemanticsNodes().isNotEmpty() }
    private fun main() = ActivityScenario.launch(MainActivity::class.java).also { until { app.ready.value } }
    private fun completeOnboarding() {
        app.edit { it.copy(onboardingComplete = true) }
        shows(R.string.home_start)
    }

    @Test fun firstStartOnboardingThenHomeWithFourTabs() {
        main()
        text(R.string.app_tagline).assertExists()
        completeOnboarding()
        // The four selectable nodes are the bottom tabs.
        compose.onAllNodes(isSelectable()).assertCountEquals(4)
        for ((tab, content) in listOf(
            R.string.schedule_title to R.string.schedule_preset,
            R.string.stats_title to R.string.stats_week,
            R.string.settings_title to R.string.settings_general,
            R.string.home_title to R.string.home_start,
        )) {
            // The selectable matcher picks the tab item itself from the nodes carrying that text.
            // Home is visited last, which returns to the starting tab.
            compose.onNode(hasText(s(tab)) and isSelectable()).performClick()
            shows(content)
        }
    }

    @Test fun homeRunsSessionTakesBreakEndsSessionAndDismissesBanner() {
        // Notifications are off, so Home shows the notification banner that this test then
        // dismisses.
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        main()
        completeOnboarding()
        text(R.string.home_notif_banner).assertIsDisplayed()
        text(R.string.common_not_now).performClick()
        until { app.settings.value.dismissedNotificationBanner }
        text(R.string.home_notif_banner).assertDoesNotExist()

        val control = compose.onNodeWithTag("session-control")
        control.performScrollTo().performClick()
        // The click only records a service start. The test takes that intent and builds and runs
        // SessionService as the system would, keeping the controller for cleanup.
        val started = shadowOf(ctx).nextStartedService
        assertEquals(SessionService::class.java.name, started.component?.className)
        service = Robolectric.buildService(SessionService::class.java, started).create().startCommand(0, 1)
        compose.waitForIdle()
        assertEquals(RUNNING, app.engine.state.value.session)
        compose.onNodeWithText("10:00").assertExists()
        // Advancing the main looper by 3 seconds takes the countdown from 10:00 (600 s) to 9:57
        // (597 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.onNodeWithText("9:57").assertExists()

        // The same control pauses a running session and then reads Resume; pressing it again
        // returns to RUNNING.
        control.performScrollTo().performClick()
        assertEquals(PAUSED_USER, app.engine.state.value.session)
        control.assertTextEquals(s(R.string.home_resume)).performClick()
        assertEquals(RUNNING, app.engine.state.value.session)

        text(R.string.break_end_session).performScrollTo().performClick()
        text(R.string.common_confirm).performClick()
        assertEquals(STOPPED, app.engine.state.value.session)

        // Break now queues a micro break and starts BreakActivity, whose intent Robolectric
        // records.
        text(R.string.home_break_now).performScrollTo().performClick()
        assertEquals(BreakKind.MICRO, app.engine.state.value.queuedBreak?.kind)
        val opened = shadowOf(ctx).nextStartedActivity
        assertEquals(BreakActivity::class.java.name, opened?.component?.className)
    }

    /**
     * Resets the engine so that the break requested here is the only one. The `!!` throws if
     * requestBreak left no current break.
     */
    private fun breakScreen(kind: BreakKind = BreakKind.MICRO): ActivityScenario<BreakActivity> {
        until { app.ready.value }
        app.engine.reset()
        app.engine.requestBreak(kind)
        return ActivityScenario.launch<BreakActivity>(BreakActivity.intent(ctx, app.engine.state.value.currentBreak!!))
            .also { compose.waitForIdle() }
    }

    /**
     * Advances Robolectric's system clock and then calls the engine's tick directly, so the engine
     * sees the elapsed time. For example, tick(10) on a 20-second micro break leaves 10 seconds.
     */
    private fun tick(sec: Long) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(sec))
        app.engine.tick()
        compose.waitForIdle()
    }

    @Test fun breakCountsDownOffersIdeasAndSkipsOnlyAfterConfirming() {
        val screen = breakScreen()
        val heading = text(R.string.break_micro)
        // The heading's content description carries the seconds left, then ": " and the current
        // idea; the first entry is read.
        fun spoken() = heading.fetchSemanticsNode().config[ContentDescription].first()
        assertTrue(spoken(), spoken().contains("20 seconds left"))
        tick(10)
        assertTrue(spoken(), spoken().contains("10 seconds left"))
        val idea = spoken().substringAfter(": ")
        compose.onNodeWithText(idea).assertIsDisplayed()
        text(R.string.break_next_idea).performClick()
        assertNotEquals(idea, spoken().substringAfter(": "))

        // The first Skip only opens the confirmation, and the break stays active until the
        // dialog's Skip is pressed.
        text(R.string.break_skip).performClick()
        text(R.string.break_skip_confirm).assertIsDisplayed()
        assertNotNull(app.engine.state.value.activeBreak)
        // Matching an ancestor dialog selects the dialog's Skip button, not the one on the break
        // screen behind it.
        compose.onNode(hasText(s(R.string.break_skip)) and hasAnyAncestor(isDialog())).performClick()
        assertNull(app.engine.state.value.currentBreak)
        // The first emission of the event list must hold exactly one event, with outcome SKIPPED.
        until { runBlocking { app.stats.events.first() }.map { it.outcome } == listOf("SKIPPED") }
        screen.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun aBreakThatReplacesAnotherOnScreenStartsAtItsFirstIdea() {
        val screen = breakScreen(BreakKind.LONG)
        // Six ideas on: past the last of the six that fit a 20-second micro break.
        repeat(6) { text(R.string.break_next_idea).performClick() }
        // The long break ends and a micro break is shown before the screen redraws.
        screen.onActivity {
            app.engine.skipActiveBreak()
            app.engine.requestBreak(BreakKind.MICRO)
            app.engine.onBreakPresented()
        }
        text(R.string.break_micro).assertIsDisplayed()
        // From the first of six ideas, five steps reach the last.
        repeat(5) { text(R.string.break_next_idea).performClick() }
        // The next-idea button is absent on the last idea. Had the long break's position carried
        // over, it would have vanished before the fifth click and that click would fail.
        text(R.string.break_next_idea).assertDoesNotExist()
    }

    @Test fun breakWindowKeepsItsWidthInWindowMode() {
        breakScreen().onActivity {
            val dm = it.resources.displayMetrics
            // The window width is the smaller of 92% of the screen width and 480 dp in pixels. For
            // example, widthPixels 1080 at density 2.625 gives min(993, 1260) = 993.
            assertEquals(minOf((dm.widthPixels * 0.92).toInt(), (480 * dm.density).toInt()), it.window.decorView.width)
        }
    }

    @Test fun strictBreakHasNoSkipAndClosesAfterCompletion() {
        app.edit { it.copy(micro = it.micro.copy(strict = true)) }
        until { app.settings.value.micro.strict }
        val screen = breakScreen()
        text(R.string.break_skip).assertDoesNotExist()
        // In a strict break, Back shows the strict-mode toast instead of the skip confirmation.
        screen.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(s(R.string.schedule_strict_note), ShadowToast.getTextOfLatestToast())
        text(R.string.break_skip_confirm).assertDoesNotExist()

        // Twenty seconds ends the 20-second micro break. The screen shows completion but stays
        // open until 2.6 s of compose clock have passed, and then the stored outcome is COMPLETED.
        tick(20)
        text(R.string.break_complete).assertIsDisplayed()
        screen.onActivity { assertFalse(it.isFinishing) }
        compose.mainClock.advanceTimeBy(2_600)
        screen.onActivity { assertTrue(it.isFinishing) }
        until { runBlocking { app.stats.events.first() }.map { it.outcome } == listOf("COMPLETED") }
    }
}
