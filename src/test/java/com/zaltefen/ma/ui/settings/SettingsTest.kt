/*
 * The settings tab through MainActivity with onboarding complete: every page opens from its parent
 * and Back returns there, every control writes its setting and the app follows it, and resetting
 * all data asks twice, then clears settings, engine state and stats, but never during a strict break.
 */
package com.zaltefen.ma.ui.settings

import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import com.zaltefen.ma.MainActivity
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.DisplayMode
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.core.model.ThemeMode
import com.zaltefen.ma.ma
import com.zaltefen.ma.ui.break_.BreakActivity
import com.zaltefen.ma.ui.theme.Paper
import com.zaltefen.ma.ui.theme.Sumi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.ma

    private fun s(id: Int) = compose.activity.getString(id)
    private fun text(id: Int) = compose.onNodeWithText(s(id))
    private fun click(id: Int) = text(id).performScrollTo().performClick()
    /**
     * Matches a node whose state description starts with the label followed by " ·". A missing
     * description compares as false, and the label names the matcher in failure messages.
     */
    private fun switch(label: Int) = compose.onNode(SemanticsMatcher(s(label)) {
        it.config.getOrNull(SemanticsProperties.StateDescription)?.startsWith(s(label) + " ·") == true
    })
    /**
     * Blocks until the stats event flow's first emission.
     */
    private fun events() = runBlocking { app.stats.events.first() }

    /** Clicks a control and waits for the stored settings to show its effect. */
    private fun set(node: SemanticsNodeInteraction, stored: (MaSettings) -> Boolean) {
        node.performScrollTo().performClick()
        compose.waitUntil(5_000) { stored(app.settings.value) }
    }

    /**
     * The GetTextLayoutResult action fills the list, and the colour comes from the first layout's
     * text style; first() throws if the list is empty.
     */
    private fun titleColor(id: Int): Color {
        val layout = mutableListOf<TextLayoutResult>()
        text(id).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        return layout.first().layoutInput.style.color
    }

    /** Marks onboarding complete (with [edit]) and opens the Settings tab. */
    private fun openSettings(edit: (MaSettings) -> MaSettings = { it }) {
        compose.waitUntil(10_000) { app.ready.value }
        // [edit] runs first, so it cannot leave onboarding incomplete.
        app.edit { edit(it).copy(onboardingComplete = true) }
        compose.waitUntil(5_000) { app.settings.value.onboardingComplete }
        compose.onNode(hasText(s(R.string.settings_title)) and hasClickAction()).performClick()
        // The reset row is used as the sign that the Settings root page is showing.
        text(R.string.settings_reset_data).assertExists()
    }

    @Test
    fun everyPageOpensFromItsParentAndBackReturnsThere() {
        openSettings()
        val general = R.string.settings_start_on_open
        val root = R.string.settings_reset_data
        // Each pair: the row or button to tap, then a text only the opened page shows.
        fun open(entry: Int, shows: Int) { click(entry); text(shows).assertExists() }
        fun back(shows: Int) { click(R.string.common_back); text(shows).assertExists() }
        open(R.string.settings_general, general)
        open(R.string.settings_display, R.string.settings_display_fullscreen); back(general)
        // The idle page sits under General, so two Back presses reach the root.
        open(R.string.settings_idle, R.string.settings_idle_threshold); back(general); back(root)
        open(R.string.settings_sound, R.string.settings_sound_enabled); back(root)
        open(R.string.settings_theme, R.string.settings_theme_sumi); back(root)
        open(R.string.settings_language, R.string.language_fr); back(root)
        open(R.string.settings_about, R.string.about_description)
        // The evidence page opens from About; after the system back, one Back press reaches the
        // root.
        open(R.string.about_evidence, R.string.about_evidence_intro)
        // The system back gesture also goes up one level.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        text(R.string.about_description).assertExists()
        back(root)
    }

    @Test
    fun everyControlChangesItsSetting() {
        openSettings()
        click(R.string.settings_general)
        set(switch(R.string.settings_start_on_open)) { !it.startSessionOnOpen }
        set(switch(R.string.settings_keep_screen_on)) { !it.keepScreenOn }
        set(switch(R.string.settings_notif_enabled)) { !it.notifications }
        click(R.string.settings_display)
        set(text(R.string.settings_display_fullscreen)) { it.displayMode == DisplayMode.FULLSCREEN }
        set(switch(R.string.settings_reduce_motion)) { it.reduceMotion }
        click(R.string.common_back)
        click(R.string.settings_idle)
        set(switch(R.string.settings_idle_other_apps)) { it.idlePauseInOtherApps }
        set(switch(R.string.settings_idle)) { !it.idlePauseEnabled }
        set(compose.onNodeWithText("2 minutes")) { it.idleThresholdSec == 120 }
        click(R.string.common_back); click(R.string.common_back)

        click(R.string.settings_sound)
        set(switch(R.string.settings_sound_enabled)) { !it.soundEnabled }
        // The start row comes first, then the end row, with the same names.
        set(compose.onAllNodesWithText(s(R.string.sound_bowl))[0]) { it.startSound == "bowl" }
        set(compose.onAllNodesWithText(s(R.string.sound_chime))[1]) { it.endSound == "chime" }
        // The volume slider is driven through its SetProgress action, setting 0.25 directly.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        compose.waitUntil(5_000) { app.settings.value.volume == 0.25f }
        set(switch(R.string.settings_haptics)) { !it.haptics }
        click(R.string.common_back)

        click(R.string.settings_theme)
        // The default theme draws the title in Paper's text colour, and after choosing Sumi it
        // uses Sumi's.
        assertEquals(Paper.text, titleColor(R.string.settings_theme))
        set(text(R.string.settings_theme_sumi)) { it.theme == ThemeMode.SUMI }
        compose.waitForIdle()
        assertEquals(Sumi.text, titleColor(R.string.settings_theme))
        click(R.string.common_back)

        // The next break screen takes the full-screen theme.
        val shown = Robolectric.buildActivity(BreakActivity::class.java).create()
        val attrs = shown.get().obtainStyledAttributes(intArrayOf(android.R.attr.windowFullscreen))
        val fullscreen = attrs.getBoolean(0, false)
        attrs.recycle()
        shown.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fullscreen)

        click(R.string.settings_language)
        set(text(R.string.language_fr)) { it.locale == "fr" }
        // The choice is also written to AppCompat's application locale list.
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Android 13+ then restarts the activity in that locale; Robolectric only stores the list.
        RuntimeEnvironment.setQualifiers("fr")
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Langue").assertExists()
    }

    @Test
    fun resetAsksTwiceThenClearsAllButNeverDuringAStrictBreak() {
        // Only micro breaks are strict. The skipped long break leaves one event, and the micro
        // break requested next is the strict break active during the first reset.
        openSettings { it.copy(micro = it.micro.copy(strict = true)) }
        val engine = app.engine
        engine.startSession()
        engine.requestBreak(BreakKind.LONG)
        engine.skipActiveBreak()
        compose.waitUntil(5_000) { events().size == 1 }
        engine.requestBreak(BreakKind.MICRO)
        fun reset(vararg answers: Int) {
            click(R.string.settings_reset_data)
            answers.forEach { text(it).performClick() }
            compose.waitForIdle()
        }
        // Both confirmations are given, yet nothing is cleared: onboarding stays complete, the
        // break stays current and the one event remains.
        reset(R.string.common_confirm, R.string.common_confirm)
        assertTrue(app.settings.value.onboardingComplete)
        assertNotNull(engine.state.value.currentBreak)
        assertEquals(1, events().size)

        // Resetting the engine and starting a session on the UI thread leaves no break active
        // before the next resets.
        compose.runOnUiThread { engine.reset(); engine.startSession() }
        // Cancel closes the first prompt without showing a second.
        reset(R.string.common_cancel)
        text(R.string.common_confirm).assertDoesNotExist()
        reset(R.string.common_confirm)
        // The first confirm only opens a second prompt; settings and session are untouched until
        // it is confirmed.
        text(R.string.settings_reset_data_confirm).assertExists()
        assertTrue(app.settings.value.onboardingComplete)
        assertEquals(SessionState.RUNNING, engine.state.value.session)
        // The second confirm restores default settings, empties the events, stops the session and
        // clears the current break.
        text(R.string.common_confirm).performClick()
        compose.waitUntil(5_000) { app.settings.value == MaSettings() && events().isEmpty() }
        assertEquals(SessionState.STOPPED, engine.state.value.session)
        assertNull(engine.state.value.currentBreak)
    }
}
