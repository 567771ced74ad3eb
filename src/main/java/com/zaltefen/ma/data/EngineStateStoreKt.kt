/*
 * Exposes one preferences DataStore named ma_engine on Context; the delegate builds it once and
 * reuses that instance.
 */
@file:JvmName("EngineStateStoreKt")

package com.zaltefen.ma.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.engineData: DataStore<Preferences> by
    preferencesDataStore(name = "ma_engine")
