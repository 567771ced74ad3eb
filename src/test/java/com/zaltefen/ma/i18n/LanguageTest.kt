/*
 * Drives MainActivity under Robolectric through the language picker: French, then Arabic, then
 * Simplified Chinese, then the system default. After each pick it checks that labels, the Home
 * tab, exercise category names and the layout direction follow. The `system` helper connects the
 * picker to the test. It waits until LocaleManager holds the requested tag, then sets the matching
 * resource qualifiers and recreates the activity. Each pick therefore needs a `system` call before
 * translated text can be asserted. `until` idles the main looper on every poll so that work posted
 * to it can run.
 */
package com.zaltefen.ma.i18n

import android.app.LocaleManager
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zaltefen.ma.MainActivity
import com.zaltefen.ma.R
import com.zaltefen.ma.ma
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.ma
    /**
     * Each poll first runs everything queued on the main looper and then checks the condition;
     * compose.waitUntil fails after 10 seconds.
     */
    private fun until(c: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); c() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }
    private fun rtl() = compose.activity.window.decorView.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /** Waits until the app has asked the system for [tag] ("" = system); Robolectric's LocaleManager
     *  only stores it, so the test plays the system: applies it to the configuration and recreates. */
    private fun system(tag: String, device: String = "en-US") {
        val locales = compose.activity.getSystemService(LocaleManager::class.java)
        until { locales.applicationLocales.toLanguageTags() == tag }
        // Builds the BCP 47 qualifier form with '+' separators: "fr" becomes "+b+fr", and an empty
        // tag falls back to the device tag, so "en-US" becomes "+b+en+US".
        RuntimeEnvironment.setQualifiers("+b+" + tag.ifEmpty { device }.replace('-', '+'))
        compose.activityRule.scenario.recreate()
    }

    @Test fun languageChoiceRelabelsSettingsAndHome() {
        until { app.ready.value }
        // With onboarding marked complete, the bottom tabs show instead of the onboarding pages.
        app.edit { it.copy(onboardingComplete = true) }
        until { app.settings.value.onboardingComplete }
        click("Settings"); click("Language"); click("Français")
        system("fr")
        shows("Langue", "Langue du système", "Réglages")
        click("Accueil"); shows("Faire une pause maintenant")
        // single() throws unless exactly one exercise matches duration 0. The category name is
        // resolved with the first locale of the recreated activity, which is French here.
        val ex = app.exercises.forDuration(0).single()
        assertEquals("Yeux", app.exercises.category(ex, compose.activity.resources.configuration.locales[0]))

        click("Réglages"); click("العربية")
        system("ar")
        shows("اللغة", "لغة النظام", "الإعدادات")
        assertEquals(true, rtl())
        click("الرئيسية"); shows("خذ استراحة الآن")

        // Chinese: the zh-Hans choice resolves values-b+zh+Hans (as NotificationFactory reads it).
        click("الإعدادات"); click("中文（简体）")
        // No `system` call here, so the activity is not recreated. The check reads the title
        // through the context built by LocaleController.context and waits until that context
        // returns the Chinese string.
        until { LocaleController.context(compose.activity.application).getString(R.string.settings_title) == "设置" }

        // The screen was not recreated for Chinese, so the system-language row still carries its
        // Arabic label.
        click("لغة النظام")
        // An empty tag means the app asked for no locale of its own, so the device's en-US
        // qualifiers are applied.
        system("")
        shows("Language", "System default", "Settings")
        assertEquals(false, rtl())
    }
}
