/*
 * Activation binds a key to this device's ANDROID_ID by posting JSON to a server and caches
 * success as the "activated" boolean in the "jaldalio" shared preferences. isActivated only reads
 * that flag, while recover and activate are blocking network calls that set it. activate also
 * stores the trimmed key. Both calls go through Resolver.http and turn exceptions into return
 * values instead of throwing.
 */
package com.jaldalio.app

import android.content.Context
import android.provider.Settings
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Device-bound activation via the /api/activate and /api/device
 * endpoints; one key per device, locked to the Android ANDROID_ID.
 */
object Activation {
    private const val ACTIVATE_URL = "https://api-host.example/api/activate"
    private const val DEVICE_URL = "https://api-host.example/api/device"
    private const val TAG = "Activation"

    /**
     * Network covers a non-2xx status, a null body and any thrown exception. Failed carries the
     * server's "reason" text, or "invalid" when that field is absent.
     */
    sealed class Result {
        object Ok : Result()
        object Network : Result()
        data class Failed(val reason: String) : Result()
    }

    fun isActivated(ctx: Context): Boolean =
        ctx.getSharedPreferences("jaldalio", Context.MODE_PRIVATE)
            .getBoolean("activated", false)

    /**
     * When the platform returns null, the literal "unknown" is sent as the device id.
     */
    private fun deviceId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown"

    /** Silent re-activation — if this device holds a key on the server,
     *  restore the local activated flag. Blocking. */
    fun recover(ctx: Context): Boolean = try {
        val body = JSONObject().put("device", deviceId(ctx)).toString()
            .toRequestBody("application/json".toMediaType())
        Resolver.http.newCall(
            Request.Builder().url(DEVICE_URL).post(body).build()
        ).execute().use { r ->
            if (!r.isSuccessful) {
                false
            } else {
                // This return exits recover itself, not just the lambda, and the use block still
                // closes the response on the way out.
                val text = r.body?.string() ?: return false
                JSONObject(text).optBoolean("ok", false).also { ok ->
                    if (ok) {
                        // commit writes synchronously, so the flag is stored before true is
                        // returned. No failure path ever clears an existing flag.
                        ctx.getSharedPreferences("jaldalio", Context.MODE_PRIVATE)
                            .edit().putBoolean("activated", true).commit()
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "recover failed: ${e.message}")
        false
    }

    /** Validate + bind a key to this device. Blocking — call from an
     *  IO coroutine. */
    fun activate(ctx: Context, token: String): Result = try {
        val body = JSONObject().apply {
            put("key", token.trim())
            put("device", deviceId(ctx))
        }.toString()
            .toRequestBody("application/json".toMediaType())
        Resolver.http.newCall(
            Request.Builder().url(ACTIVATE_URL).post(body).build()
        ).execute().use { r ->
            if (!r.isSuccessful) {
                Result.Network
            } else {
                val text = r.body?.string() ?: return Result.Network
                val json = JSONObject(text)
                // A 2xx reply whose "ok" is missing or false becomes Failed, not Network.
                if (json.optBoolean("ok", false)) {
                    ctx.getSharedPreferences("jaldalio", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("activated", true)
                        .putString("activationKey", token.trim())
                        .commit()
                    Result.Ok
                } else {
                    Result.Failed(json.optString("reason", "invalid"))
                }
            }
        }
    } catch (e: Exception) {
        // Malformed JSON in the reply also lands here and is reported as Network.
        Log.w(TAG, "activation failed: ${e.message}")
        Result.Network
    }
}
