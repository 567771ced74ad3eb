/*
 * Before the user leaves, ticks wait for up to 30 seconds; the first tick away from the app sets a
 * deadline 5 seconds out and asks for the hint.
 */
package com.zaltefen.ma.engine

/** Drives the onboarding background-window check: hint grace, unmet-visibility waiting, and expiry. */
class SetupVerificationTimer(private val startedAt: Long) {
    private var deadline: Long? = null

    fun tick(now: Long, inForeground: Boolean, interactive: Boolean): SetupVerificationStep {
        deadline?.let { end ->
            if (inForeground || !interactive || now > end + 5_000)
                return SetupVerificationStep.FAIL
            return if (now >= end) SetupVerificationStep.SHOW_WINDOW else SetupVerificationStep.WAIT
        }
        if (now - startedAt >= 30_000 || !interactive)
            return SetupVerificationStep.FAIL
        if (inForeground) return SetupVerificationStep.WAIT
        deadline = now + 5_000
        return SetupVerificationStep.SHOW_HINT
    }
}
