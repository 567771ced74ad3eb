/*
 * Backs MonotonicClock with SystemClock's boot time; epochMillis uses the interface default.
 */
package com.zaltefen.ma.core.time

import android.os.SystemClock

/** Real clock backed by SystemClock and wall time. */
object AndroidClock : MonotonicClock {
    override fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
