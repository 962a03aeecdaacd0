// Stand-in for the youtubedl-android library's FFmpeg part: the real one unpacks an ffmpeg built
// for Android; this checks that Debian's `ffmpeg`, which yt-dlp then finds on the PATH, runs.
package com.yausername.ffmpeg

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDLException

object FFmpeg {
    @JvmStatic fun getInstance() = this

    fun init(appContext: Context) {
        val ok = try { ProcessBuilder("ffmpeg", "-version").start().waitFor() == 0 } catch (e: java.io.IOException) { false }
        if (!ok) throw YoutubeDLException("ffmpeg is not installed")
    }
}
