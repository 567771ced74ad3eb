/*
 * Possible idle verdicts that the classifier returns.
 */
package com.zaltefen.ma.engine

enum class IdleStatus { ACTIVE, IDLE, SCREEN_OFF, UNAVAILABLE }
