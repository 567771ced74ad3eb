/*
 * Reduces engine state, settings and screen interactivity to the fields the ongoing notification
 * needs, so NotificationFactory.session picks its text and Pause button from this value alone.
 */
package com.zaltefen.ma.engine

import com.zaltefen.ma.core.model.ActiveBreak
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.EngineState
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.SessionState

/**
 * Everything the ongoing notification shows, computed from one [EngineState].
 */
data class SessionNotice(
    val session: SessionState,
    val interactive: Boolean,
    val inBreak: Boolean,
    /** The soonest enabled break while running and interactive with no break in progress, else null. */
    val kind: BreakKind?,
    val remainingSec: Int?,
    /** False while a STRICT break runs or the session isn't running. */
    val canPause: Boolean,
) {
    companion object {
        fun from(
            state: EngineState,
            settings: MaSettings,
            interactive: Boolean,
        ): SessionNotice {
            val current: ActiveBreak? = state.currentBreak
            // The enabled kind with the least time remaining wins. On a tie, minByOrNull keeps the
            // earlier entry in BreakKind order, and with no kind enabled next is null.
            val next =
                if (state.session == SessionState.RUNNING && interactive && current == null) {
                    BreakKind.entries
                        .filter { settings.schedule(it).enabled }
                        .minByOrNull { state.remaining(it) }
                } else {
                    null
                }
            // remainingSec is non-null exactly when kind is non-null, because both come from next.
            return SessionNotice(
                session = state.session,
                interactive = interactive,
                inBreak = (current != null),
                kind = next,
                remainingSec = next?.let(state::remaining),
                canPause = state.session == SessionState.RUNNING && (current == null || !current.strict),
            )
        }
    }
}
