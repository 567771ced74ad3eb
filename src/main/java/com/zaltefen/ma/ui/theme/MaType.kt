/*
 * The type scale MaTheme hands to MaterialTheme: Material's default Typography.
 */
package com.zaltefen.ma.ui.theme

import androidx.compose.material3.Typography

val MaType = Typography()
