/*
 * Shows a language page whose choices come from the onboarding picker; the current locale marks
 * the selection, and picking a code hands app.edit a copy of settings with only locale replaced.
 */
package com.zaltefen.ma.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.components.MaPage
import com.zaltefen.ma.ui.onboarding.LanguageChoices

// 言語ページ。選んだ言語コードを設定の locale に保存する。
@Composable
fun LanguageScreen(app: AppContainer, settings: MaSettings, back: () -> Unit) {
    MaPage(stringResource(R.string.settings_language)) {
        SettingsBack(back)
        LanguageChoices(
            locale = settings.locale,
            select = { code -> app.edit { it.copy(locale = code) } },
        )
    }
}
