/*
 * Downloads media in one of two ways, then stores the result as a new file under
 * Downloads/JaldaLio. One way streams an already resolved URL over HTTP; the other runs yt-dlp
 * into a cache folder. Both paths end in save, which takes a writer callback so the bytes go
 * straight into the target stream. From Android Q on, that stream belongs to a pending MediaStore
 * entry; below Q it belongs to a file in the public Downloads folder. init must finish before any
 * yt-dlp or ffmpeg call. Every call here blocks its thread.
 */
package com.jaldalio.app

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.io.IOException
import java.io.OutputStream
import okhttp3.Request

// ===================== Download Engine =======================================
// Direct downloads and yt-dlp, both saved into Downloads/JaldaLio.

object Engine {
    @Volatile var ready = false
        private set

    /** Readies yt-dlp and ffmpeg. Blocking. */
    fun init(ctx: Context) {
        // yt-dlp is set up before ffmpeg; if either call throws, ready stays false.
        YoutubeDL.getInstance().init(ctx)
        FFmpeg.getInstance().init(ctx)
        ready = true
    }

    fun ytdlpVersion(ctx: Context): String? = YoutubeDL.getInstance().version(ctx)

    /** True when yt-dlp was updated, false when it was already up to date. */
    fun update(ctx: Context): Boolean =
        YoutubeDL.getInstance().updateYoutubeDL(ctx) == YoutubeDL.UpdateStatus.DONE

    /** Streams the resolved media into Downloads/JaldaLio; [onProgress] gets bytes done and the total (0 or less when unknown). */
    fun downloadDirect(ctx: Context, media: ResolvedMedia, onProgress: (Long, Long) -> Unit): Uri {
        // A plain GET through the shared client; use closes the response once save returns or
        // throws.
        val req = Request.Builder().url(media.mediaUrl).build()
        return Resolver.http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code} from ${media.platform}")
            val body = r.body ?: throw IOException("empty answer from ${media.platform}")
            // Only type/subtype are kept, so any parameters after a ';' are dropped; a body with
            // no Content-Type counts as video/mp4.
            val mime = body.contentType()?.let { "${it.type}/${it.subtype}" } ?: "video/mp4"
            // A MIME type the map doesn't know still gets the mp4 extension.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "mp4"
            // This is -1 when the server sends no length; it is passed to onProgress unchanged.
            val total = body.contentLength()
            // The body is copied inside save's callback, so a read error reaches save's cleanup
            // before it propagates.
            save(ctx, "${fileName(media.title)}.$ext", mime) { out ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                body.byteStream().use { input ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // onProgress runs after every read of at most 64 KiB. For example, a
                        // 1,000,000-byte body gives at least 16 calls, and the last has done equal
                        // to total.
                        out.write(buf, 0, n); done += n
                        onProgress(done, total)
                    }
                }
            }
        }
    }

    /** Runs yt-dlp at [quality] ("Best", a height such as "720p", or "Audio"), then saves the file; returns its Uri and the title. */
    fun downloadYtDlp(
        ctx: Context, url: String, quality: String, title: String? = null,
        onProgress: (Float, Long) -> Unit
    ): Pair<Uri, String> {
        // A fresh folder for each run: leftovers from an earlier run are wiped, so the file pick
        // below sees only this run's output.
        val work = File(ctx.cacheDir, "ytdlp").apply { deleteRecursively(); mkdirs() }
        try {
            val req = YoutubeDLRequest(url)
                .addOption("--no-playlist")
                .addOption("-o", File(work, "%(title)s.%(ext)s").path)
            // -x extracts the audio, and --audio-format converts it to mp3.
            if (quality == "Audio") req.addOption("-x").addOption("--audio-format", "mp3")
            else {
                // "720p" becomes 720; "Best" or any other non-numeric text gives null.
                val h = quality.removeSuffix("p").toIntOrNull()
                // With h=720, the selector takes the best video no taller than 720 plus the best
                // audio, else a single file no taller than 720, else any best file. The '?' also
                // lets in formats of unknown height. Merged output is forced to mp4.
                req.addOption("-f", if (h == null) "bv*+ba/b" else "bv*[height<=?$h]+ba/b[height<=?$h]/b")
                    .addOption("--merge-output-format", "mp4")
            }
            // Blocks until yt-dlp ends; percent and eta are forwarded, and the third callback
            // value is dropped.
            YoutubeDL.getInstance().execute(req) { pct, eta, _ -> onProgress(pct, eta) }
            // The largest file in the folder is taken as the result, so any smaller side files
            // yt-dlp leaves are passed over.
            val file = work.listFiles()?.maxByOrNull { it.length() }
                ?: throw IOException("yt-dlp saved no file")
            // A given title renames the file but keeps yt-dlp's extension; with no title, yt-dlp's
            // own name is kept.
            val name = title?.let { "${fileName(it)}.${file.extension}" } ?: file.name
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
            val uri = save(ctx, name, mime) { out -> file.inputStream().use { it.copyTo(out) } }
            return uri to (title ?: file.nameWithoutExtension)
        } finally {
            // Runs on success and on failure, so the cache holds no download once this returns or
            // throws.
            work.deleteRecursively()
        }
    }

    /**
     * Replaces characters that are invalid in file names, plus newlines, with '_', then trims and
     * cuts to 80 characters. For example, "a/b: c" becomes "a_b_ c", and a blank title becomes
     * "video".
     */
    private fun fileName(title: String) =
        title.replace(Regex("[\\\\/:*?\"<>|\\n]"), "_").trim().take(80).ifEmpty { "video" }

    /** Writes a new file in Downloads/JaldaLio: MediaStore from Android Q on, the public folder below. */
    private fun save(ctx: Context, name: String, mime: String, write: (OutputStream) -> Unit): Uri {
        val cr = ctx.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/JaldaLio")
                // IS_PENDING=1 keeps the new entry hidden from other apps until it is cleared
                // below.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("couldn't create $name in Downloads")
            try {
                (cr.openOutputStream(uri) ?: throw IOException("couldn't write $name")).use(write)
            } catch (t: Throwable) {
                // A failed open or write deletes the pending row so no empty entry is left, then
                // rethrows the original error.
                cr.delete(uri, null, null); throw t
            }
            // Clearing IS_PENDING publishes the finished file.
            cr.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            return uri
        }
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "JaldaLio")
        dir.mkdirs()
        val file = File(dir, name)
        // outputStream overwrites an existing file of the same name in this branch.
        file.outputStream().use(write)
        // Registered with the media store, so the saved file opens through a content Uri.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.path)
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        }
        return cr.insert(MediaStore.Files.getContentUri("external"), values) ?: Uri.fromFile(file)
    }
}
