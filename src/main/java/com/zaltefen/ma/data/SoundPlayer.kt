/*
 * Plays short named sounds through a one-stream SoundPool and fires haptic clicks, and MaSettings
 * gates both. All six clips start loading at construction. play looks up the pool id for a name,
 * and if that clip has not finished loading, it parks the request in pending. The load-complete
 * listener replays the parked request once that id finishes. Only the latest request is kept, so a
 * newer one replaces an older one that is still waiting.
 */
package com.zaltefen.ma.data

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.MaSettings

class SoundPlayer(private val context: Context) {
    private val audio = context.getSystemService(AudioManager::class.java)
    /**
     * With at most one stream, a new sound takes the place of the one that is playing.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        .build()
    /**
     * Pool ids whose load reported status 0, which means success.
     */
    private val loaded = mutableSetOf<Int>()
    /**
     * The single request waiting for its clip to load, as pool id and volume, or null when none is
     * waiting.
     */
    private var pending: Pair<Int, Float>? = null
    /**
     * Id of the last started stream, kept so that a muted call can stop it. 0 means none has
     * started.
     */
    private var stream = 0
    init { pool.setOnLoadCompleteListener { _, id, status ->
        if (status == 0) loaded += id
        // A sound requested before it finished loading plays once its load completes.
        pending?.takeIf { it.first == id }?.let {
            pending = null
            if (status == 0) play(it.first, it.second)
        }
    } }
    /**
     * Declared after the init block, so the listener is in place before any load begins. Each name
     * maps to the pool id that load returns.
     */
    private val sounds = mapOf("bowl" to R.raw.bowl, "wood" to R.raw.wood, "drop" to R.raw.drop, "chime" to R.raw.chime, "breath" to R.raw.breath, "koto" to R.raw.koto).mapValues {
        pool.load(context, it.value, 1)
    }

    fun play(sound: String, settings: MaSettings) {
        val id = sounds[sound]
        // Sound off, an unknown name, zero volume or a silent ringer each clear the waiting
        // request and stop the current stream instead of playing.
        if (!settings.soundEnabled || id == null || settings.volume <= 0f || audio.ringerMode == AudioManager.RINGER_MODE_SILENT) {
            pending = null
            if (stream != 0) pool.stop(stream)
            return
        }
        if (id in loaded) { pending = null; play(id, settings.volume) } else pending = id to settings.volume
    }

    private fun play(id: Int, volume: Float) {
        // Ringer mode is checked again because a deferred play can run long after the request was
        // made.
        if (audio.ringerMode != AudioManager.RINGER_MODE_SILENT) stream = pool.play(id, volume, volume, 1, 0, 1f)
    }

    fun vibrate(settings: MaSettings, heavy: Boolean = false) {
        if (!settings.haptics) return
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) context.getSystemService(VibratorManager::class.java).defaultVibrator else @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)
        if (!vibrator.hasVibrator()) return
        // Below API 29 a 20 ms one-shot stands in for the predefined click, and heavy is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) vibrator.vibrate(VibrationEffect.createPredefined(if (heavy) VibrationEffect.EFFECT_HEAVY_CLICK else VibrationEffect.EFFECT_CLICK))
        else @Suppress("DEPRECATION") vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
