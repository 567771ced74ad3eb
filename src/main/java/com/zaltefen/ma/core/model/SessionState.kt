/*
 * Serializable session lifecycle states, keeping a manual user pause distinct from a pause caused
 * by idling.
 */
package com.zaltefen.ma.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class SessionState {
    /** 已停止：未运行。 */
    STOPPED,

    /** 运行中。 */
    RUNNING,

    /** 用户手动暂停。 */
    PAUSED_USER,

    /** 因空闲（idle）而暂停。 */
    PAUSED_IDLE,
}
