/*
 * Keeps the download history as a JSON array in history.json inside the app's private files
 * directory. load and save use the same six string keys. A missing or unreadable file loads as an
 * empty list, and write failures are swallowed, so neither call throws.
 */
package com.jaldalio.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// ===================== History Persistence ===================================

object HistoryStore {
    private fun file(ctx: Context) = File(ctx.filesDir, "history.json")

    fun load(ctx: Context): List<HistoryEntry> = try {
        val f = file(ctx); if (!f.exists()) emptyList()
        else {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    HistoryEntry(
                        it.optString("title"), it.optString("platform"),
                        it.optString("quality"), it.optString("date"),
                        it.optString("thumbnail"), it.optString("uri")
                    )
                }
            }
        }
    } catch (e: Exception) { emptyList() }

    fun save(ctx: Context, entries: List<HistoryEntry>) {
        try {
            val arr = JSONArray()
            entries.forEach { e ->
                arr.put(JSONObject()
                    .put("title", e.title).put("platform", e.platform)
                    .put("quality", e.quality).put("date", e.date)
                    .put("thumbnail", e.thumbnail).put("uri", e.uri))
            }
            // Replaces the whole file, so callers must pass the full list rather than only new
            // entries.
            file(ctx).writeText(arr.toString())
        } catch (e: Exception) { }
    }
}
