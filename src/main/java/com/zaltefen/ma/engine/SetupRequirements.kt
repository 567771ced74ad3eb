/*
 * Bundles the three permissions the reminder setup needs and decides whether setup can be
 * completed.
 */
package com.zaltefen.ma.engine

data class SetupRequirements(
    val notifications: Boolean,
    val overlay: Boolean,
    val exactAlarm: Boolean
) {
    val granted get() = notifications && overlay && exactAlarm
    fun canFinish(status: SetupVerificationStatus) =
        granted && status == SetupVerificationStatus.PASSED
}
