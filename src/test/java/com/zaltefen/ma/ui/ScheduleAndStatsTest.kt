/*
 * Jobs of the Schedule and Stats tabs, through MainActivity, the real AppContainer, engine,
 * DataStore and Room DB: presets and Save, the typed stepper's minimum, strict confirmation, reset
 * cycles, and the Stats tab's counts, week and streak.
 */
package com.zaltefen.ma.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zaltefen.ma.MainActivity
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.Schedule
import com.zaltefen.ma.data.BreakEventEntity
import com.zaltefen.ma.ma
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The fixed w411dp-h891dp qualifiers give every test the same screen size, so scrolling to
 * controls behaves the same in each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScheduleAndStatsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.ma

    /**
     * Delegates to compose.waitUntil with a 10-second limit.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000, check)

    /**
     * Opens the bottom tab [tab] from default settings with [edit] applied and onboarding complete.
     * The DataStores outlive a test under Robolectric, so settings and engine state are reset here.
     */
    private fun open(tab: String, edit: (MaSettings) -> MaSettings = { it }) {
        until { app.ready.value }
        app.engine.reset()
        // The target replaces the stored settings as a whole, starting from defaults, so values
        // left by earlier tests do not leak in.
        val target = edit(MaSettings(onboardingComplete = true))
        app.edit { target }
        val item = hasText(tab) and hasClickAction()
        // Waiting for stored settings to equal the target makes sure the edit has landed before
        // the tab is clicked.
        until { app.settings.value == target && compose.onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(item).performClick()
        compose.waitForIdle()
    }

    /**
     * Scrolls the node into view first; pass scroll = false for buttons in dialogs.
     */
    private fun click(m: SemanticsMatcher, scroll: Boolean = true) {
        compose.onNode(m).apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    @Test
    fun presetSetsAllFourValuesAndSaveStoresThem() {
        // Micro 900/40 and long 2700/600 match no preset, so "Custom" is selected. Balanced then
        // sets micro 600/20 and long 1800/300, and the Custom chip disappears.
        open("Schedule") { it.copy(micro = Schedule(intervalSec = 900, durationSec = 40), long = Schedule(intervalSec = 2700, durationSec = 600)) }
        compose.onNodeWithText("Custom").assertIsSelected()
        click(hasText("Balanced"))
        compose.onNodeWithText("Balanced").assertIsSelected()
        compose.onNodeWithText("Custom").assertDoesNotExist()
        // The preset changes only the screen; the values are stored when Save is pressed.
        click(hasTestTag("schedule-save"))
        until { app.settings.value.micro == Schedule(intervalSec = 600, durationSec = 20) && app.settings.value.long == Schedule(intervalSec = 1800, durationSec = 300) }
    }

    @Test
    fun typedEntryBelowMinimumShowsErrorAndCannotBeSaved() {
        open("Schedule")
        // The long break lasts 300 s, so its interval needs at least 310 s.
        click(hasTestTag("long-interval"))
        // At 200 the picker's Save is disabled. At 400 it must be saved in the picker and then on
        // the schedule screen before the stored interval changes.
        compose.onNode(hasSetTextAction()).performTextReplacement("200")
        compose.onNodeWithText("Too short", substring = true).assertExists()
        compose.onNodeWithTag("picker-save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("400")
        compose.onNodeWithText("Too short", substring = true).assertDoesNotExist()
        click(hasTestTag("picker-save"), scroll = false)
        click(hasTestTag("schedule-save"))
        until { app.settings.value.long.intervalSec == 400 }
    }

    @Test
    fun strictAsksFirstThenStores() {
        open("Schedule")
        val toggle = hasTestTag("strict_toggle_micro")
        click(toggle)
        compose.onNodeWithText("Turn on strict mode?").assertExists()
        // Cancel closes the dialog and leaves micro.strict false in storage; only the confirm
        // button stores it.
        click(hasText("Cancel"), scroll = false)
        compose.onNodeWithText("Turn on strict mode?").assertDoesNotExist()
        assertFalse(app.settings.value.micro.strict)
        click(toggle)
        click(hasText("Turn on strict"), scroll = false)
        until { app.settings.value.micro.strict }
        compose.onNode(toggle).assertIsOn()
    }

    @Test
    fun resetCyclesRestoresBothCountdowns() {
        open("Schedule")
        val engine = app.engine
        engine.startSession()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100))
        engine.tick()
        // One hundred seconds after start, the countdowns read 600 − 100 = 500 and 1800 − 100 =
        // 1700.
        assertEquals(500 to 1700, engine.state.value.run { microRemainingSec to longRemainingSec })
        val reset = hasText("Reset cycles") and hasClickAction()
        click(reset)
        // The first click opens a dialog, and only its Reset cycles button restores 600 and 1800.
        click(reset and hasAnyAncestor(isDialog()), scroll = false)
        assertEquals(600 to 1800, engine.state.value.run { microRemainingSec to longRemainingSec })
    }

    @Test
    fun statsShowTodayWeekAndStreak() {
        open("Stats")
        val today = LocalDate.now()
        // Noon yesterday in the system zone, so that the 20-second event falls on yesterday's
        // date.
        val noon = today.minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        runBlocking { app.stats.record(BreakEventEntity("y", "MICRO", noon - 20_000, noon, 20, "COMPLETED", false)) }
        // Today: one break skipped and one completed, through the engine.
        val engine = app.engine
        engine.requestBreak(BreakKind.MICRO)
        engine.skipActiveBreak()
        engine.requestBreak(BreakKind.MICRO)
        engine.onBreakPresented()
        // Twenty-one seconds passes the 20-second micro duration, so the tick completes the break.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
        engine.tick()
        until { compose.onAllNodesWithText("Breaks taken · 1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Skipped · 1").assertExists()
        // Two days: the completed break recorded yesterday and the one completed today.
        compose.onNodeWithText("Streak · 2 days").assertExists()
        val style = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault())
        // Seven dates, oldest first, each formatted MEDIUM in the default locale and followed by
        // its count: 1 for yesterday and today, 0 otherwise, joined by " · ". Today's skipped
        // break is not counted.
        val week = (6 downTo 0).joinToString(" · ") { today.minusDays(it.toLong()).format(style) + if (it < 2) " 1" else " 0" }
        compose.onNode(hasContentDescription(week)).assertExists()
    }
}
