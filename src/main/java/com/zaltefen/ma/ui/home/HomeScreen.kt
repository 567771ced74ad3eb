/*
 * Builds the home page from the given settings and engine state. It picks the enabled break with
 * the least time left and hands it, with the idle and strict flags and today's stats, to
 * HomeScreenContent inside a MaPage. Actions go through a HomeViewModel built from the container.
 * Three local flags hold the notification permission, the status explanation and the stop
 * confirmation dialog.
 */
package com.zaltefen.ma.ui.home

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
    val idle = state.session == SessionState.PAUSED_IDLE
    // Strict counts only when its schedule is also enabled, so a disabled strict schedule leaves
    // this false.
    val strict = BreakKind.entries.any {
        val schedule = settings.schedule(it)
        schedule.enabled && schedule.strict
    }
    val summary = rememberStats(container)
    val explainState = remember { mutableStateOf(false) }
    val showStopState = remember { mutableStateOf(false) }
    var showStop by showStopState
    // アプリに戻る（ON_RESUME）たびに通知許可を再確認する。
    val notificationAllowedState = remember { mutableStateOf(context.notificationAllowed()) }
    var notificationState by notificationAllowedState
    // The initial value is read once, at first composition. This refresh catches the user coming
    // back after allowing notifications in the system settings.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        notificationState = context.notificationAllowed()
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
        HomeScreenContent(
            settings = settings,
            strict = strict,
            idle = idle,
            state = state,
            model = model,
            context = context,
            kind = next,
            stats = summary,
            notificationAllowedState = notificationAllowedState,
            app = container,
            explainState = explainState,
            colors = colors,
            locale = locale,
            showStopState = showStopState,
        )
    }

    // The dialog is drawn outside MaPage. Cancel, confirm and an outside tap all clear showStop.
    if (showStop) {
        AlertDialog(
            onDismissRequest = { showStop = false },
            confirmButton = {
                TextButton(onClick = {
                    model.stopSession()
                    showStop = false
                }) { Text(stringResource(R.string.common_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showStop = false }) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.break_end_session)) },
            text = { Text(stringResource(R.string.break_end_session_body)) },
        )
    }
}
