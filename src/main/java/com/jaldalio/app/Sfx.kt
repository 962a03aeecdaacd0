/*
 * Plays short UI sound effects through one shared SoundPool. init must run before any sound can
 * play; it builds the pool and loads four raw resources only once. The load-complete listener
 * records each sample that loaded successfully, so play silently skips calls made before loading
 * finishes or after a failed load.
 */
package com.jaldalio.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

// ===================== Audio FX (SoundPool) ==================================

object Sfx {
    private var pool: SoundPool? = null
    private var tapId = 0; private var successId = 0
    private var errorId = 0; private var unlockId = 0
    /**
     * Sample ids whose load reported status 0, meaning success.
     */
    private val loaded = mutableSetOf<Int>()

    fun init(ctx: Context) {
        if (pool != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // At most three effects can sound at the same time.
        val p = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(attrs).build()
        p.setOnLoadCompleteListener { _, id, status -> if (status == 0) loaded.add(id) }
        tapId = p.load(ctx, R.raw.tap, 1); successId = p.load(ctx, R.raw.success, 1)
        errorId = p.load(ctx, R.raw.error, 1); unlockId = p.load(ctx, R.raw.unlock, 1)
        pool = p
    }
    private fun play(id: Int, vol: Float) {
        if (id in loaded) pool?.play(id, vol, vol, 1, 0, 1f)
    }
    // Relative playback volume per effect.
    fun tap() = play(tapId, 0.40f)
    fun success() = play(successId, 0.60f)
    fun error() = play(errorId, 0.50f)
    fun unlock() = play(unlockId, 0.85f)
}
