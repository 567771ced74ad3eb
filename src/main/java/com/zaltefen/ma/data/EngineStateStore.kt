/*
 * Keeps one PersistedEngineState as a JSON string under a single preferences key, which can be
 * read, overwritten, cleared, or rewritten at boot. Each edit block runs as one DataStore
 * transaction, so the read-modify-write in pauseAtBoot cannot interleave with another write.
 */
package com.zaltefen.ma.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.zaltefen.ma.core.model.PersistedEngineState
import com.zaltefen.ma.core.model.SessionState
import kotlinx.coroutines.flow.first

/**
 * Exposes one preferences DataStore named ma_engine on Context; the delegate builds it once and
 * reuses that instance.
 */
internal val Context.engineData: DataStore<Preferences> by
    preferencesDataStore(name = "ma_engine")

/**
 * DataStore persistence for the engine state. Unreadable stored values decode to null.
 */
class EngineStateStore(context: Context) {
    private val data = context.applicationContext.engineData
    private val key = stringPreferencesKey("state")

    /**
     * Takes only the first emitted snapshot, so it returns the current value once instead of
     * observing later changes.
     */
    suspend fun read(): PersistedEngineState? =
        data.data.first()[key]?.let(::decode)

    suspend fun write(value: PersistedEngineState) {
        data.edit { it[key] = MaJson.encodeToString(PersistedEngineState.serializer(), value) }
    }

    /** A run left unstopped at boot is marked paused by the user and flagged as interrupted. */
    suspend fun pauseAtBoot() {
        data.edit { prefs ->
            val current = prefs[key]?.let(::decode) ?: return@edit
            // Stopped runs are left as they are; any other session value becomes PAUSED_USER with
            // pausedByBoot set to true.
            if (current.state.session == SessionState.STOPPED) return@edit
            val paused = current.copy(
                state = current.state.copy(session = SessionState.PAUSED_USER),
                pausedByBoot = true,
            )
            prefs[key] = MaJson.encodeToString(PersistedEngineState.serializer(), paused)
        }
    }

    suspend fun clear() {
        // Removes every key in the ma_engine store, not just the state key.
        data.edit { it.clear() }
    }

    private fun decode(raw: String?): PersistedEngineState? =
        raw?.let { runCatching { MaJson.decodeFromString(PersistedEngineState.serializer(), it) }.getOrNull() }
}
