/*
 * Maps a stored language choice onto AppCompat's per-app locale list and builds Contexts that
 * carry that list; apply sets the list, and context reads it back when wrapping a base Context.
 */
package com.zaltefen.ma.i18n

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * アプリ内の言語をランタイムに切り替える。
 * "system" は端末言語に追従（空リスト）。
 */
object LocaleController {
    fun apply(locale: String) {
        val target: LocaleListCompat = if (locale == "system") {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(locale)
        }
        // Setting the list only when it differs means choosing the current language again, such as
        // "ja" twice, changes nothing.
        if (AppCompatDelegate.getApplicationLocales() != target) {
            AppCompatDelegate.setApplicationLocales(target)
        }
    }

    /** アプリ言語が設定されていれば、それを反映した Context を返す */
    fun context(base: Context): Context {
        val locales = AppCompatDelegate.getApplicationLocales()
        // An empty list means "system", so the base Context is returned unchanged.
        if (locales.isEmpty) return base
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList.forLanguageTags(locales.toLanguageTags()))
        return base.createConfigurationContext(config)
    }
}
