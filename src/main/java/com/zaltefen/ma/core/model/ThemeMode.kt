/*
 * Serializable theme choice: PAPER, SUMI, or follow SYSTEM.
 */
package com.zaltefen.ma.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ThemeMode { PAPER, SUMI, SYSTEM }
