/*
 * Builds the home page from the given settings and engine state. It picks the enabled break with
 * the least time left, shows banners for notification permission, session status and meal mode,
 * one card per break kind, and the start and stop controls. Actions go through a HomeViewModel
 * built from the container, except start, which calls the engine directly. Two local flags gate
 * the meal-mode sheet and the stop confirmation dialog.
 */
package com.zaltefen.ma.ui.home

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.core.util.currentLocale
import com.zaltefen.ma.core.util.notificationAllowed
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.ui.components.MaPage
import com.zaltefen.ma.ui.stats.rememberStats
import com.zaltefen.ma.ui.theme.LocalMaColors

@Composable
fun HomeScreen(container: AppContainer, settings: MaSettings, state: EngineState) {
    // The factory builds HomeViewModel from the container only when the current owner has none, so
    // later recompositions get the same instance.
    val model: HomeViewModel = viewModel(factory = viewModelFactory { initializer { HomeViewModel(container) } })
    val context = LocalContext.current
    val locale = currentLocale()
    val colors = LocalMaColors.current
    // Of the enabled kinds, the one with the smallest remaining time wins: with 300000 and 120000
    // ms left, the second is chosen. With no kind enabled, next is null and is still passed on
    // below.
    val next = BreakKind.entries.filter { settings.schedule(it).enabled }.minByOrNull { state.remaining(it) }
    val paused = state.session == SessionState.PAUSED_IDLE
    // Strict counts only when its schedule is also enabled, so a disabled strict schedule leaves
    // this false.
    val strict = BreakKind.entries.any {
        val schedule = settings.schedule(it)
        schedule.enabled && schedule.strict
    }
    val summary = rememberStats(container)
    var showSheet by remember { mutableStateOf(false) }
    var showStop by remember { mutableStateOf(false) }
    // アプリに戻る（ON_RESUME）たびに通知許可を再確認する。
    var notificationState by remember { mutableStateOf(notificationAllowed(context)) }
    // The initial value is read once, at first composition. This refresh catches the user coming
    // back from the settings screen the banner opens.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        notificationState = notificationAllowed(context)
    }

    // engine の welcomeBack を購読し、復帰したことを Toast で知らせる。
    LaunchedEffect(container) {
        // Keyed on container, the collection restarts only if the container changes and stops when
        // the screen leaves composition. The emitted value is ignored.
        container.engine.welcomeBack.collect {
            Toast.makeText(context, R.string.home_welcome_back, Toast.LENGTH_SHORT).show()
        }
    }

    MaPage(title = stringResource(R.string.app_name)) {
        // 通知が不許可なら、設定アプリへ飛べるバナーを示す。
        if (!notificationState) {
            NotificationBanner(onAllow = {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                )
            })
        }
        SessionStatusBanner(settings, state)
        state.mealMode?.let { MealModeBanner(it.endAt, state.clockMs) }
        // next may be null here, so the card and remaining(next) get null when no kind is enabled.
        NextBreakCard(next, state.remaining(next), state.clockMs, paused, locale)
        BreakSourceNote(strictEnabled = strict)
        // Every kind gets a card, enabled or not. canExtend is asked again for each kind on every
        // recomposition.
        BreakKind.entries.forEach { kind ->
            KindCard(
                kind = kind,
                config = settings.schedule(kind),
                remainingMs = state.remaining(kind),
                pendingMs = state.pendingExtensionMs(kind),
                enabledCount = settings.enabledCount(),
                canExtend = model.canExtend(kind),
                onExtend = { model.extendBreak(kind) },
            )
        }
        // editing follows whether meal mode is active. Starting only opens the sheet, while
        // stopping goes straight to the model.
        MealModeCard(
            colors = colors,
            editing = state.mealMode != null,
            running = state.session == SessionState.RUNNING,
            onStart = { showSheet = true },
            onStop = model::stopMealMode,
        )
        // Start acts at once. Stop only raises the confirmation dialog, and stopSession runs from
        // its confirm button.
        HomeBottomControls(
            running = state.session == SessionState.RUNNING,
            onStart = { container.engine.start() },
            onStop = { showStop = true },
            stopLabelRes = R.string.home_stop_alarm,
        )

        // The sheet closes only after applyMealMode returns. Dismissing it applies nothing.
        if (showSheet) {
            MealModeSheet(
                summary = summary,
                settings = settings,
                onApply = { minutes, kinds ->
                    model.applyMealMode(minutes, kinds)
                    showSheet = false
                },
                onDismiss = { showSheet = false },
            )
        }
    }

    // The dialog is drawn outside MaPage. Cancel, confirm and an outside tap all clear showStop.
    if (showStop) {
        AlertDialog(
            onDismissRequest = { showStop = false },
            confirmButton = {
                TextButton(onClick = {
                    model.stopSession()
                    showStop = false
                }) { Text(stringResource(R.string.home_stop_alarm_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showStop = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.home_stop_alarm_title)) },
            text = { Text(stringResource(R.string.home_stop_alarm_body)) },
        )
    }
}
