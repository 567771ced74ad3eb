package com.zaltefen.ma.core.time

/** Injectable time source. */
interface MonotonicClock {
    /** Monotonic time since boot, in ms. */
    fun elapsedRealtime(): Long

    /** Wall-clock epoch ms. */
    fun epochMillis(): Long = System.currentTimeMillis()
}
