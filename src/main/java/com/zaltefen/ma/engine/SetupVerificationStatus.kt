/*
 * Tracks the setup check's outcome; READY_TO_LEAVE and RUNNING both count as in progress.
 */
package com.zaltefen.ma.engine

enum class SetupVerificationStatus {
    NOT_STARTED,
    READY_TO_LEAVE,
    RUNNING,
    PASSED,
    FAILED;

    val inProgress get() = this == RUNNING || this == READY_TO_LEAVE
}
