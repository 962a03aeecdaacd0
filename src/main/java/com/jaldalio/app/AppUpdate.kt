package com.jaldalio.app

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

/**
 * "Is there a newer build?" — checks the server's latest version
 * against [CURRENT] and reports the channel link to show.
 */
object AppUpdate {
    const val CURRENT = "1.0.0"
    const val TELEGRAM_CHANNEL = "https://t.me/example_channel"
    private const val LATEST_URL = "https://api-host.example/api/android/latest"
    private const val TAG = "AppUpdate"

    data class Result(
        /** True when the server's version is newer than the built one. */
        val updateAvailable: Boolean,
        val latest: String,
        val channel: String,
    )

    /** Blocking — call from a Dispatchers.IO scope. */
    fun check(): Result {
        return try {
            Resolver.http.newCall(Request.Builder().url(LATEST_URL).build())
                .execute().use { r ->
                    if (!r.isSuccessful) {
                        Result(false, CURRENT, TELEGRAM_CHANNEL)
                    } else {
                        val json = JSONObject(r.body?.string() ?: return Result(false, CURRENT, TELEGRAM_CHANNEL))
                        // A missing version equals CURRENT, so it never counts as an update.
                        val latest = json.optString("version", CURRENT)
                        // A blank channel falls back to the built-in link.
                        val channel = json.optString("channel", TELEGRAM_CHANNEL).ifBlank { TELEGRAM_CHANNEL }
                        Result(isNewer(latest, CURRENT), latest, channel)
                    }
                }
        } catch (e: Exception) {
            Log.w(TAG, "update check failed: ${e.message}")
            // Every failure reports no update, with the built-in version and link.
            Result(false, CURRENT, TELEGRAM_CHANNEL)
        }
    }

    /** Numeric dot-wise compare; non-numeric segments are skipped, missing ones count as 0. */
    private fun isNewer(remote: String, local: String): Boolean {
        // Dropped segments shift later ones left, so "1.0-beta.2" reads as [1, 2].
        val r = remote.split(".").mapNotNull { it.trim().toIntOrNull() }
        val l = local.split(".").mapNotNull { it.trim().toIntOrNull() }
        val n = maxOf(r.size, l.size)
        for (i in 0 until n) {
            val rv = r.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            // The first differing segment decides. "1.0.10" vs "1.0.9" gives 10 > 9, so true.
            // "1.1" vs "1.1.0" pads to 0 and returns false.
            if (rv != lv) return rv > lv
        }
        return false
    }
}
