// Stand-in for the youtubedl-android library (its com.yausername packages). The real library
// bundles a yt-dlp and Python built for Android, which the JVM host under Robolectric can't run;
// this keeps only the members that Engine calls and hands each on to Debian's `yt-dlp` command,
// passing back its real progress, output and errors.
package com.yausername.youtubedl_android

import android.content.Context
import kotlin.concurrent.thread

class YoutubeDLException(message: String) : Exception(message)

class YoutubeDLResponse(val out: String)

class YoutubeDLRequest(private val url: String) {
    private val options = mutableListOf<String>()

    fun addOption(option: String): YoutubeDLRequest { options += option; return this }
    fun addOption(option: String, argument: String): YoutubeDLRequest {
        options += option; options += argument; return this
    }
    internal fun arguments(): List<String> = options + url
}

object YoutubeDL {
    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    private val progressLine = Regex("""\[download]\s+(\d+(?:\.\d+)?)%.*?(?:ETA\s+(?:(\d+):)?(\d+):(\d+))?$""")

    @JvmStatic fun getInstance() = this

    /** Runs yt-dlp with [args], giving each stdout line to [onLine]; a non-zero exit throws its stderr. */
    internal fun run(args: List<String>, onLine: (String) -> Unit = {}): YoutubeDLResponse {
        val p = try { ProcessBuilder(listOf("yt-dlp") + args).start() }
            catch (e: java.io.IOException) { throw YoutubeDLException("yt-dlp is not installed: ${e.message}") }
        val err = StringBuilder()
        val errReader = thread { p.errorStream.bufferedReader().forEachLine { err.appendLine(it) } }
        val out = StringBuilder()
        p.inputStream.bufferedReader().forEachLine { out.appendLine(it); onLine(it) }
        errReader.join()
        val code = p.waitFor()
        if (code != 0) throw YoutubeDLException(err.ifBlank { out }.trim().toString())
        return YoutubeDLResponse(out.toString())
    }

    fun init(appContext: Context) { run(listOf("--version")) }

    fun version(appContext: Context): String? =
        try { run(listOf("--version")).out.trim() } catch (e: YoutubeDLException) { null }

    fun updateYoutubeDL(appContext: Context): UpdateStatus {
        val out = run(listOf("-U")).out
        return if (out.contains("up to date", true)) UpdateStatus.ALREADY_UP_TO_DATE else UpdateStatus.DONE
    }

    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse = run(listOf("--newline") + request.arguments()) { line ->
        progressLine.find(line)?.groupValues?.let { g ->
            val eta = (g[2].toLongOrNull() ?: 0) * 3600 + (g[3].toLongOrNull() ?: 0) * 60 + (g[4].toLongOrNull() ?: -1)
            callback?.invoke(g[1].toFloat(), eta, line)
        }
    }
}
