/*
 * Forwards break-screen actions to the container's engine and exposes the engine's own state flow,
 * so the activity observes the same state the engine updates.
 */
package com.zaltefen.ma.ui.break_

import androidx.lifecycle.ViewModel

import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.data.AppContainer

import kotlinx.coroutines.flow.StateFlow

class BreakViewModel(private val app: AppContainer) : ViewModel() {
    val state: StateFlow<EngineState> = app.engine.state

    fun present() {
        app.engine.onBreakPresented()
    }

    /** スキップできて休憩画面を閉じてよいときだけ true。 */
    fun skip(): Boolean = app.engine.skipActiveBreak()

    /** 休憩画面が隠されたので休憩を決着させる。
     *  breakHidden があればそれに任せ、なければエンジンに通知する。 */
    fun hide() {
        // If breakHidden is set it alone runs and returns Unit, so the engine fallback is reached
        // only when breakHidden is null.
        app.breakHidden?.invoke() ?: app.engine.onBreakDismissedBySystem()
    }
}
