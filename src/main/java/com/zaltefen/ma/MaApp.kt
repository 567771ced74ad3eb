/*
 * Creates the shared AppContainer once when the process starts, then registers notification
 * channels before any component runs.
 */
package com.zaltefen.ma

import android.app.Application
import android.content.Context
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.engine.NotificationFactory

/**
 * クラスの役割: アプリケーションの起動点。[AppContainer] を生成し、通知チャンネルを作成する。
 */
class MaApp : Application() {

    /**
     * Reading this before onCreate has assigned it throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // アプリ起動時に通知チャンネルを作成
        NotificationFactory(this).createChannels()
    }
}

/** 役割: 任意の [Context] から [AppContainer] へ到達するための拡張プロパティ。 */
val Context.ma: AppContainer get() = (applicationContext as MaApp).container
