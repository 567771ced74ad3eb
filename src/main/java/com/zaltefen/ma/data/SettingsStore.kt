/*
 * Stores settings as one JSON string in a Preferences DataStore and publishes them as a flow.
 * Every read and write passes through decode and SettingsValidator, so missing or unreadable JSON
 * becomes validated defaults. update rewrites the whole object in a single edit, first saving an
 * undecodable value under a separate key.
 */
package com.zaltefen.ma.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.model.SettingsValidator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.IOException

private val Context.settingsData by preferencesDataStore(name = "ma_settings")

/**
 * The exercise library uses this too; coerceInputValues turns nulls for non-null fields and
 * unknown enum values into property defaults.
 */
val MaJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}

class SettingsStore(context: Context) {
    private val data = context.applicationContext.settingsData
    private val key = stringPreferencesKey("settings")

    val settings: Flow<MaSettings> = data.data
        .map { preferences -> decode(preferences[key]) }
        .catch { error ->
            if (error is IOException) emit(MaSettings()) else throw error
        }

    suspend fun update(transform: (MaSettings) -> MaSettings) {
        data.edit { preferences ->
            val raw = preferences[key]
            // Keep a copy of unreadable settings before they are overwritten.
            raw?.let {
                if (runCatching { MaJson.decodeFromString<MaSettings>(it) }.isFailure) {
                    preferences[stringPreferencesKey("settings_corrupt")] = it
                }
            }
            // Whatever the transform returns is validated before it is stored.
            val updated = SettingsValidator.validate(transform(decode(raw)))
            preferences[key] = MaJson.encodeToString(updated)
        }
    }

    suspend fun clear() {
        data.edit { it.clear() }
    }

    internal fun decode(value: String?): MaSettings = value?.let {
        runCatching { MaJson.decodeFromString<MaSettings>(it) }
            .getOrNull()
            ?.let { settings -> SettingsValidator.validate(settings) }
    } ?: SettingsValidator.validate(MaSettings())
}
