/*
 * Tells the caller what to do after each timer tick.
 */
package com.zaltefen.ma.engine

enum class SetupVerificationStep { WAIT, SHOW_HINT, SHOW_WINDOW, FAIL }
