/*
 * Settings pages in declaration order, each holding its title's string resource id; being internal,
 * the enum is visible to SettingsScreen, which keeps the open page.
 */
package com.zaltefen.ma.ui.settings

import com.zaltefen.ma.R

// 設定のページ。label は表示名の文字列リソース。
internal enum class Page(val label: Int) {
    GENERAL(R.string.settings_general),
    DISPLAY(R.string.settings_display),
    IDLE(R.string.settings_idle),
    SOUND(R.string.settings_sound),
    THEME(R.string.settings_theme),
    LANGUAGE(R.string.settings_language),
    ABOUT(R.string.settings_about),
    EVIDENCE(R.string.about_evidence),
}
