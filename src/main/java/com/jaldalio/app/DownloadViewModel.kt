/*
 * Holds the state of a media downloader screen as Compose snapshot state and runs its slow work
 * (activation, engine setup, app-update checks, downloads) in coroutines on Dispatchers.IO, which
 * write results back into that state. start() reduces the pasted text to one URL, reserves a slot
 * in a daily quota kept in the "jaldalio" SharedPreferences, and takes one of three download paths
 * depending on the Resolver result and the chosen quality. A finished download is put at the front
 * of history and saved through HistoryStore. A failure is turned into a short message and the
 * quota slot is given back. The three init blocks run in declaration order, each after the
 * properties declared above it.
 */
package com.jaldalio.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadViewModel(app: Application) : AndroidViewModel(app) {

    // Input
    var url by mutableStateOf("")
    var quality by mutableStateOf("Best")

    // Progress
    var busy by mutableStateOf(false)
    var phase by mutableStateOf("")
    var progress by mutableStateOf(-1f)      // 0..1 ; -1 = indeterminate / phase only
    var progressText by mutableStateOf("")   // e.g. "45.2 / 310.0 MB"
    var error by mutableStateOf<String?>(null)
    var done by mutableStateOf<String?>(null)
    var engineReady by mutableStateOf(false)   // yt-dlp engine loaded?
    var engineError by mutableStateOf<String?>(null)
    var pendingAutoStart by mutableStateOf(false)

    // Settings (persisted)
    private val prefs: SharedPreferences = app.getSharedPreferences("jaldalio", Context.MODE_PRIVATE)
    var theme by mutableStateOf(prefs.getString("theme", "dark") ?: "dark")
        private set
    /**
     * commit() writes synchronously on the calling thread, while the quota code below uses
     * apply(), which writes in the background.
     */
    fun selectTheme(t: String) { theme = t; prefs.edit().putString("theme", t).commit() }

    // Activation
    var activated by mutableStateOf(Activation.isActivated(app))
        private set
    /**
     * Starts true when the app is already activated, so no recovery wait is needed; otherwise the
     * first init block sets it once recovery has been tried.
     */
    var activationChecked by mutableStateOf(Activation.isActivated(app))
        private set
    var activating by mutableStateOf(false)
    var activationMsg by mutableStateOf<String?>(null)
    var showWelcome by mutableStateOf(false)

    /**
     * Sets activationChecked whatever recover returns, and changes activated only when recover
     * returns true.
     */
    init {
        // Try to recover a previous activation in the background when not yet active.
        if (!activated) viewModelScope.launch(Dispatchers.IO) {
            if (Activation.recover(getApplication())) activated = true
            activationChecked = true
        }
    }

    /**
     * The guard drops blank tokens and any call made while an earlier activation is still running.
     */
    fun tryActivate(token: String) {
        if (activating || token.isBlank()) return
        activating = true; activationMsg = null
        viewModelScope.launch(Dispatchers.IO) {
            when (val r = Activation.activate(getApplication(), token)) {
                Activation.Result.Ok -> { activated = true; showWelcome = true }
                is Activation.Result.Failed -> activationMsg = when (r.reason) {
                    "used" -> "This key is already used on another phone."
                    "revoked" -> "This key has been revoked."
                    "bad_request" -> "Enter a valid key."
                    else -> "Invalid key. Check it and try again."
                }
                Activation.Result.Network -> activationMsg = "Couldn't reach the server. Check your connection."
            }
            // Cleared after every result type, so the user can try again after a failure or a
            // network error.
            activating = false
        }
    }
    fun dismissWelcome() { showWelcome = false }

    // Daily download limit
    val dailyLimit = 500
    var dayCount by mutableStateOf(loadDayCount())
        private set

    /**
     * Formatted in Locale.US with the device's default time zone, so the quota resets at local
     * midnight.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * A stored count only applies when its stored day key matches today; a count of 37 saved under
     * yesterday's key loads as 0.
     */
    private fun loadDayCount(): Int =
        if (prefs.getString("dayKey", "") == today()) prefs.getInt("dayCount", 0) else 0

    /** Reserve one download for today, or false if the daily limit is hit. */
    private fun reserveDaily(): Boolean {
        if (prefs.getString("dayKey", "") != today()) {          // new day -> reset
            prefs.edit().putString("dayKey", today()).putInt("dayCount", 0).apply()
            dayCount = 0
        }
        // With a limit of 500, a count of 499 still reserves (it becomes 500) and the next call is
        // refused.
        if (dayCount >= dailyLimit) return false
        dayCount += 1
        prefs.edit().putInt("dayCount", dayCount).putString("dayKey", today()).apply()
        return true
    }
    private fun releaseDaily() {
        // Never goes below zero and leaves the stored day key unchanged.
        if (dayCount > 0) { dayCount -= 1; prefs.edit().putInt("dayCount", dayCount).apply() }
    }

    // Telegram membership
    val tgJoinedForever = true
    var showTgPopup by mutableStateOf(false)
        private set
    /**
     * Both start false, and this class only ever sets them to false through the dismiss methods.
     */
    var tgBannerVisible by mutableStateOf(false)
        private set

    // The Telegram join flow does nothing.
    fun joinTelegramForever() {}
    fun dismissTgPopup() { showTgPopup = false }
    fun dismissTgBanner() { tgBannerVisible = false }

    // Engine
    var ytdlpVer by mutableStateOf("…")
    var engineMsg by mutableStateOf<String?>(null)

    /**
     * Newest first, because start() inserts each new entry at index 0.
     */
    val history = mutableStateListOf<HistoryEntry>()

    init {
        // Loaded synchronously while the ViewModel is being constructed, before engine setup is
        // launched.
        history.addAll(HistoryStore.load(app))
        // Engine init runs on Dispatchers.IO, off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Engine.init(getApplication())
                ytdlpVer = Engine.ytdlpVersion(getApplication()) ?: "unknown"
                // Set only after both init and the version lookup succeed; if either throws,
                // engineReady stays false and engineError gets at most 80 characters of the
                // message.
                engineReady = true
            } catch (t: Throwable) {   // catch Throwable, not just Exception
                engineError = "Engine failed: ${t.message?.take(80) ?: "unknown"}"
            }
        }
    }

    // App update state
    var updateChecking by mutableStateOf(false)
    var updateAvailable by mutableStateOf(false)
    var updateMsg by mutableStateOf<String?>(null)
    var updateChannel by mutableStateOf(AppUpdate.TELEGRAM_CHANNEL)

    init {
        // Background app-update check.
        viewModelScope.launch(Dispatchers.IO) {
            val r = AppUpdate.check()
            updateAvailable = r.updateAvailable
            updateChannel = r.channel
            if (r.updateAvailable) updateMsg = "Update available: v${r.latest}"
        }
    }

    /**
     * Every change saves a toList() snapshot of the whole list, not just the change.
     */
    fun removeHistory(e: HistoryEntry) { history.remove(e); HistoryStore.save(getApplication(), history.toList()) }

    fun clearHistory() { history.clear(); HistoryStore.save(getApplication(), emptyList()) }

    /** Updates the yt-dlp engine and reports the result. */
    fun updateEngine() {
        // Returns without any message when the engine is not ready.
        if (!engineReady) return
        engineMsg = "Checking for engine updates…"
        viewModelScope.launch(Dispatchers.IO) {
            engineMsg = try {
                val updated = Engine.update(getApplication())
                // Keeps the previous version string when the lookup returns null.
                ytdlpVer = Engine.ytdlpVersion(getApplication()) ?: ytdlpVer
                if (updated) "Engine updated to $ytdlpVer" else "Engine already up to date"
            } catch (t: Throwable) { "Update failed: ${t.message?.take(80) ?: "unknown"}" }
        }
    }

    // Manual app-update check
    fun checkForAppUpdate() {
        // Stops overlapping checks; updateChecking is cleared only when the launched check
        // completes.
        if (updateChecking) return
        updateChecking = true; updateMsg = "Checking for updates…"
        viewModelScope.launch(Dispatchers.IO) {
            val r = AppUpdate.check()
            updateAvailable = r.updateAvailable
            updateChannel = r.channel
            updateMsg = if (r.updateAvailable) "Update available: v${r.latest}"
            else "You're on the latest version (v${AppUpdate.CURRENT})"
            updateChecking = false
        }
    }

    fun start() {
        val raw = url.trim()
        // extract the first http(s) URL from shared text
        val cleaned = Regex("https?://[^\\s\"'）】」』]+").find(raw)?.value ?: raw
        if (busy) return                       // drop duplicate-submit taps while running
        if (cleaned.isEmpty() || !cleaned.startsWith("http")) {
            error = "Paste a valid video link first"; return
        }
        // The slot is reserved before the download is launched and given back in the catch block,
        // so only downloads that do not throw stay counted.
        if (!reserveDaily()) {
            error = "Daily limit reached ($dailyLimit downloads). Come back tomorrow."; return
        }
        // progress of -1 keeps the bar indeterminate until a callback reports a fraction.
        error = null; done = null; busy = true; progress = -1f; progressText = ""; phase = "Resolving link…"
        viewModelScope.launch(Dispatchers.IO) {
            val app = getApplication<Application>()
            try {
                val media = if (Resolver.canHandle(cleaned)) Resolver.resolve(cleaned) else null
                // Resolved media that is not Audio is fetched directly, resolved media in Audio
                // mode goes to yt-dlp with the resolved media URL, and anything unresolved goes to
                // yt-dlp with the cleaned link.
                val entry = when {
                    media != null && quality != "Audio" -> {
                        // direct download of the resolved media
                        phase = "Downloading from ${media.platform}…"
                        // d and t are byte counts; d=47,395,635 and t=325,058,560 give a progress
                        // of about 0.146 and the text "45.2 / 310.0 MB", while t of 0 or less
                        // leaves the bar indeterminate and shows only the downloaded MB.
                        val uri = Engine.downloadDirect(app, media) { d, t ->
                            if (t > 0) progress = d.toFloat() / t
                            val doneMb = d / 1048576.0
                            progressText = if (t > 0)
                                "%.1f / %.1f MB".format(Locale.US, doneMb, t / 1048576.0)
                            else "%.1f MB".format(Locale.US, doneMb)
                        }
                        HistoryEntry(media.title, media.platform, quality, now(), media.thumbnail, uri.toString())
                    }
                    media != null -> {
                        // Audio from a resolver hit — pull audio with yt-dlp
                        if (!Engine.ready) {
                            // This exception's message matches none of the patterns in friendly()
                            // and contains no "ERROR" line, so it is shown to the user unchanged.
                            throw Exception("The engine is still starting — wait a few seconds and try again")
                        }
                        phase = "Extracting audio…"
                        val (uri, _) = Engine.downloadYtDlp(app, media.mediaUrl, "Audio", media.title) { pct, _ ->
                            if (pct >= 0f) { progress = (pct / 100f).coerceIn(0f, 1f); progressText = "%.0f%%".format(Locale.US, pct) }
                        }
                        HistoryEntry(media.title, media.platform, quality, now(), media.thumbnail, uri.toString())
                    }
                    else -> {
                        if (!Engine.ready) {
                            throw Exception("The engine is still starting — wait a few seconds and try again")
                        }
                        phase = "Downloading (yt-dlp)…"
                        val (uri, title) = Engine.downloadYtDlp(app, cleaned, quality) { pct, _ ->
                            if (pct >= 0) { progress = (pct / 100f).coerceIn(0f, 1f); progressText = "%.0f%%".format(Locale.US, pct) }
                        }
                        // The title comes from yt-dlp, the platform from the host name, and the
                        // thumbnail is an empty string unless the link has a recognisable video
                        // ID.
                        HistoryEntry(title, platformOf(cleaned), quality, now(), youtubeThumb(cleaned), uri.toString())
                    }
                }
                history.add(0, entry); HistoryStore.save(app, history.toList())
                // Clearing url empties the input field for the next link.
                done = "Saved to Downloads/JaldaLio"; url = ""
            } catch (t: Throwable) {   // catch Throwable, not just Exception
                error = friendly(t)
                releaseDaily()          // failed link/download — give the quota slot back
            } finally {
                // Runs on both success and failure, so busy is always cleared and a new start() is
                // accepted again.
                busy = false; phase = ""
            }
        }
    }

    /**
     * Uses the default locale for display, unlike today(), whose fixed format must stay comparable
     * across locales.
     */
    private fun now() = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date())

    private fun youtubeThumb(url: String): String {
        val id = Regex("""(?:v=|youtu\.be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})""").find(url)?.groupValues?.get(1)
        return if (id != null) "https://i.ytimg.com/vi/$id/hqdefault.jpg" else ""
    }

    private fun platformOf(u: String): String {
        // A malformed URI or a missing host gives "", which matches nothing and ends as "Web".
        val h = try { URI(u).host?.lowercase() ?: "" } catch (_: Exception) { "" }
        return when {
            "youtu" in h -> "YouTube"
            "tiktok" in h -> "TikTok"
            "instagram" in h -> "Instagram"
            "facebook" in h || "fb.watch" in h -> "Facebook"
            // Matched as an exact host or a subdomain, because a substring test on "x" would match
            // almost any host; the checks run in order and the first match wins.
            h == "x.com" || h.endsWith(".x.com") || "twitter" in h -> "X"
            "threads" in h -> "Threads"
            "douyin" in h -> "Douyin"
            "xiaohongshu" in h || "xhslink" in h -> "Xiaohongshu"
            "snapchat" in h -> "Snapchat"
            "pinterest" in h || "pin.it" in h -> "Pinterest"
            "ted.com" in h -> "TED"
            "reddit" in h || "redd.it" in h -> "Reddit"
            else -> "Web"
        }
    }

    private fun friendly(e: Throwable): String {
        // Only a null message gets the generic text; an empty message falls through and is
        // returned as an empty string.
        val m = e.message ?: return "Download failed"
        return when {
            // All matches ignore case, and the first matching rule decides the text.
            m.contains("requiring login", true) || m.contains("Sign in to confirm", true) -> "This video needs a login on that site — try a different link"
            m.contains("Unsupported URL", true) -> "This link isn't supported"
            m.contains("Video unavailable", true) -> "Video unavailable (removed or private)"
            m.contains("is not a valid URL", true) -> "That's not a valid video link"
            // The fallback returns the first line containing "ERROR" (case-insensitive), otherwise
            // the whole message, cut to 160 characters in both cases.
            m.contains("Unable to resolve host", true) || m.contains("timeout", true) -> "Network problem — check your connection and retry"
            else -> m.lineSequence().firstOrNull { it.contains("ERROR", true) }?.take(160) ?: m.take(160)
        }
    }
}
