package com.zaltefen.ma.core.model

import kotlinx.serialization.Serializable

/**
 * 调度配置。
 */
@Serializable
data class Schedule(
    val enabled: Boolean = true,
    /** 触发间隔（秒），默认 600（10 分钟）。 */
    val intervalSec: Int = 600,
    /** 单次持续时长（秒），默认 20。 */
    val durationSec: Int = 20,
    /** 严格模式，默认关闭。 */
    val strict: Boolean = false,
)
