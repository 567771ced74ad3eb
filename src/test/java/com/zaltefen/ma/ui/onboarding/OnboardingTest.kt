/*
 * Drives the onboarding pages of MainActivity under Robolectric: the page walk, the language
 * choice, and the background check that gates Finish. Each test first restores default settings
 * with firstStart and may go on to the permission page. Pressing the test button records a
 * SessionService start, which startCheck builds and runs. `idle` then moves the main looper's
 * clock, and moveTo changes the activity's lifecycle state to stand for the user leaving for, or
 * returning from, the home screen. Permissions are granted through Robolectric shadows, and the
 * setupVerification status and the enabled state of Finish are checked at each step.
 */
package com.zaltefen.ma.ui.onboarding

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.zaltefen.ma.MainActivity
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.engine.SessionService
import com.zaltefen.ma.engine.SetupVerificationStatus
import com.zaltefen.ma.ma
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * Not a rule on its own: the chain below wraps it so that touch mode is set before it launches
     * the activity.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    // A phone is used by touch: the window starts in touch mode, so no button holds focus.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // Touch mode is set when the chain is applied, before the compose rule's statement runs;
        // the base statement is returned unchanged.
        base
    }.around(compose)

    private val app get() = compose.activity.application as Application
    private val ma get() = compose.activity.ma
    private fun s(id: Int) = compose.activity.getString(id)
    private fun text(id: Int) = compose.onNodeWithText(s(id))
    private val finish get() = text(R.string.onboarding_finish)
    private val status get() = ma.setupVerification.value
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Drains every recorded activity start, so a later call sees only starts made since.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
    private fun moveTo(state: Lifecycle.State) = compose.activityRule.scenario.moveToState(state)

    /** Settings as on a first start: the DataStore singleton outlives a test under Robolectric. */
    private fun firstStart() {
        compose.waitUntil(10_000) { ma.ready.value }
        ma.edit { MaSettings() }
        compose.waitUntil(10_000) { ma.settings.value == MaSettings() }
    }

    private fun toPermissions() {
        firstStart()
        // From the welcome page, three presses of Next reach the permission page.
        repeat(3) { text(R.string.common_next).performClick() }
        text(R.string.onboarding_permission_title).assertIsDisplayed()
    }

    private fun notifications(on: Boolean) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(on)

    /**
     * Notification permission, notifications enabled, overlay drawing and exact alarms.
     */
    private fun grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifications(true)
        ShadowSettings.setCanDrawOverlays(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Presses the test button and runs the service it starts, as the system would. */
    private fun startCheck(): ServiceController<SessionService> {
        text(R.string.onboarding_background_test).performScrollTo().performClick()
        // Keeps only the last recorded service start and discards any earlier ones.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(SessionService::class.java.name, intent.component?.className)
        return Robolectric.buildService(SessionService::class.java, intent).create().startCommand(0, 1)
            .also { compose.waitForIdle() }
    }

    @Test
    fun firstStartWalksThePagesAndChangesTheLanguage() {
        firstStart()
        text(R.string.onboarding_welcome_title).assertIsDisplayed()
        text(R.string.onboarding_skip_intro).performClick()
        text(R.string.onboarding_principles).assertIsDisplayed()
        text(R.string.common_next).performClick()
        text(R.string.onboarding_language_title).assertIsDisplayed()
        text(R.string.language_fr).performScrollTo().performClick()
        // Both the stored locale and AppCompat's application locale list must read "fr".
        compose.waitUntil(10_000) {
            ma.settings.value.locale == "fr" && AppCompatDelegate.getApplicationLocales().toLanguageTags() == "fr"
        }
        text(R.string.common_next).performClick()
        text(R.string.onboarding_permission_title).assertIsDisplayed()
        // The last page finishes instead of advancing: no skip, and finish is gated.
        compose.onAllNodesWithText(s(R.string.onboarding_skip_intro)).assertCountEquals(0)
        finish.assertIsNotEnabled()
    }

    @Test
    fun passedCheckWithPermissionsFinishesOnboarding() {
        notifications(false)
        toPermissions()
        finish.assertIsNotEnabled()
        // Without the permissions the check fails at once.
        text(R.string.onboarding_background_test).performScrollTo().performClick()
        assertEquals(SetupVerificationStatus.FAILED, status)
        text(R.string.onboarding_background_failed).assertExists()

        grantAll()
        finish.assertIsNotEnabled()
        val service = startCheck()
        // A started check sends the user to the home screen through a CATEGORY_HOME intent.
        assertTrue(started().any { it.hasCategory(Intent.CATEGORY_HOME) })
        moveTo(Lifecycle.State.CREATED) // the user is on the home screen
        idle(6)
        // Six seconds after leaving, the confirm prompt is shown. Pressing it passes the check and
        // brings MainActivity back, and the prompt is gone.
        text(R.string.onboarding_background_confirm).performClick()
        assertEquals(SetupVerificationStatus.PASSED, status)
        assertTrue(started().any { it.component?.className == MainActivity::class.java.name })
        compose.onAllNodesWithText(s(R.string.onboarding_background_confirm)).assertCountEquals(0)
        moveTo(Lifecycle.State.RESUMED)
        service.destroy()
        text(R.string.onboarding_background_passed).assertExists()

        // A permission lost after the check blocks finishing; granted again, finish works.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // Finish still shows enabled after the permission is revoked, but the click leaves
        // onboarding incomplete and Finish becomes disabled.
        finish.assertIsEnabled().performClick()
        compose.waitForIdle()
        assertFalse(ma.settings.value.onboardingComplete)
        finish.assertIsNotEnabled()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // After the permission is granted again, the test cycles the activity through STARTED to
        // RESUMED before Finish is enabled.
        moveTo(Lifecycle.State.STARTED)
        moveTo(Lifecycle.State.RESUMED)
        finish.assertIsEnabled().performClick()
        compose.waitUntil(10_000) { ma.settings.value.onboardingComplete }
        text(R.string.home_title).assertIsDisplayed()
    }

    @Test
    fun checkFailsWhenTheUserStaysOrIgnoresTheWindow() {
        toPermissions()
        grantAll()
        // Never leaving the app: the check gives up after 30 seconds.
        var service = startCheck()
        // Thirty-one seconds passes the 30-second limit without leaving the app.
        idle(31)
        assertEquals(SetupVerificationStatus.FAILED, status)
        text(R.string.onboarding_background_failed).assertExists()
        text(R.string.onboarding_background_battery).assertExists()
        finish.assertIsNotEnabled()
        // The first service is destroyed before a second check starts.
        service.destroy()

        // Leaving but never confirming the window: it expires after 40 seconds.
        service = startCheck()
        moveTo(Lifecycle.State.CREATED)
        idle(6)
        text(R.string.onboarding_background_confirm).assertExists()
        assertEquals(SetupVerificationStatus.RUNNING, status)
        // The status stays RUNNING while the prompt is up; 41 more seconds take it past the
        // 40-second expiry.
        idle(41)
        assertEquals(SetupVerificationStatus.FAILED, status)
        compose.onAllNodesWithText(s(R.string.onboarding_background_confirm)).assertCountEquals(0)
        moveTo(Lifecycle.State.RESUMED)
        service.destroy()
        text(R.string.onboarding_background_failed).assertExists()
        finish.assertIsNotEnabled()
    }
}
