/*
 * Serializable, with two values: a small window or the full screen.
 */
package com.zaltefen.ma.core.model

import kotlinx.serialization.Serializable

/** 作業中画面の表示モード。 */
@Serializable
enum class DisplayMode {
    WINDOW, // 小窓
    FULLSCREEN, // 全画面
}
