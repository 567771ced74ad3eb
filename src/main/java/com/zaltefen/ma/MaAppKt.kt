@file:JvmName("MaAppKt")

package com.zaltefen.ma

import android.content.Context
import com.zaltefen.ma.data.AppContainer

/** 役割: 任意の [Context] から [AppContainer] へ到達するための拡張プロパティ。 */
val Context.ma: AppContainer get() = (applicationContext as MaApp).container
