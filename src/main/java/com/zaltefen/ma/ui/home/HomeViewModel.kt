/*
 * Turns home-screen actions into calls on the shared engine and the session service, choosing
 * start, pause or resume from the engine's current session state.
 */
package com.zaltefen.ma.ui.home

import android.content.Context
import androidx.lifecycle.ViewModel
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.engine.SessionService

class HomeViewModel(private val app: AppContainer) : ViewModel() {
    fun sessionControl(context: Context) {
        // The state is read once; anything other than STOPPED or RUNNING is resumed, then the
        // service is ensured.
        when (app.engine.state.value.session) {
            SessionState.STOPPED -> SessionService.ensure(context, true)
            SessionState.RUNNING -> app.engine.pauseSession()
            else -> {
                app.engine.resumeSession()
                SessionService.ensure(context)
            }
        }
    }

    fun takeBreak(context: Context, kind: BreakKind) {
        SessionService.ensure(context)
        app.engine.requestBreak(kind)
    }

    fun stopSession(): Boolean = app.engine.stopSession()
}
