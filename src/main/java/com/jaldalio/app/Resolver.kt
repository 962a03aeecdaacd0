package com.jaldalio.app

import android.util.Log
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Resolves "page" URLs into a direct media URL + title WITHOUT yt-dlp:
//   • TikTok    → tikwm.com (falls back to cobalt)
//   • X/Twitter → api.vxtwitter.com (direct mp4s)
//   • Instagram → public graphql endpoint (falls back to cobalt)
//   • Facebook  → cobalt, title/thumbnail enriched from og: tags
//   • Threads   → lovethreads.net
// On any failure it returns null, so the caller can fall back to yt-dlp.
object Resolver {
    private const val TAG = "Resolver"
    private const val UA =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

    /**
     * These timeouts apply per connect and per read, so one call can take longer than 30 s
     * overall.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        // When the system property jaldalio.server holds a base URL (unset on a phone), every
        // request goes to that server instead, with the same path and query and the original
        // host in X-Forwarded-Host.
        .addInterceptor { chain ->
            val req = chain.request()
            val base = System.getProperty("jaldalio.server")?.toHttpUrlOrNull()
                ?: return@addInterceptor chain.proceed(req)
            chain.proceed(req.newBuilder()
                .url(req.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build())
                .header("X-Forwarded-Host", req.url.host).build())
        }
        .build()

    fun canHandle(url: String): Boolean {
        val h = hostOf(url)
        return h.contains("tiktok.com") ||
               h == "x.com" || h.endsWith(".x.com") || h.contains("twitter.com") ||
               h.contains("instagram.com") ||
               // Facebook is routed to cobalt, Threads to lovethreads.
               h.contains("facebook.com") || h.contains("fb.watch") ||
               h.contains("threads.net")  || h.contains("threads.com")
    }

    fun resolve(url: String): ResolvedMedia? {
        // Any exception from a resolver, including malformed JSON, ends here as null. OkHttp
        // execute() and Thread.sleep block, so this must run off the main thread.
        return try {
            val h = hostOf(url)
            when {
                // Twitter and Threads have no cobalt fallback, so a null from them goes straight
                // to the caller. canHandle must list the same hosts as this when, or a URL it
                // accepts would resolve to null here.
                h.contains("tiktok.com") -> tikTok(url) ?: cobalt(url, "TikTok")
                // x.com is matched exactly or as a subdomain because a contains check would also
                // match hosts like "netflix.com".
                h == "x.com" || h.endsWith(".x.com") || h.contains("twitter.com") -> twitter(url)
                h.contains("instagram.com") -> instagram(url) ?: cobalt(url, "Instagram")
                h.contains("facebook.com") || h.contains("fb.watch") ->
                    // cobalt → Facebook: enrich title/thumb via og: scrape.
                    cobalt(url, "Facebook")?.let { enrichWithOg(it, url) }
                h.contains("threads.net") || h.contains("threads.com") -> threads(url)
                else -> null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Resolver failed ($url): ${e.message}"); null
        }
    }

    // ---- Threads via lovethreads.net -----------------------------------------
    // The ajaxSearch endpoint returns an HTML snippet containing the
    // "Download Video" link and a thumbnail image.
    private fun threads(url: String): ResolvedMedia? {
        val form = ("q=" + URLEncoder.encode(url, "UTF-8") + "&t=media&lang=en")
            .toRequestBody("application/x-www-form-urlencoded; charset=UTF-8".toMediaType())
        val req = Request.Builder()
            .url("https://lovethreads.net/api/ajaxSearch")
            .header("User-Agent", UA)
            .header("Origin", "https://lovethreads.net")
            .header("Referer", "https://lovethreads.net/en")
            .header("X-Requested-With", "XMLHttpRequest")
            .post(form)
            .build()
        // A non-2xx status or missing body returns null; use still closes the response.
        val body = http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            r.body?.string() ?: return null
        }

        val root = JSONObject(body)
        if (root.optString("status") != "ok") return null
        val html = root.optString("data")
        if (html.isEmpty()) return null

        // The download link may come with its attributes in either order.
        val m = Regex("title=\"Download Video\"[^>]*href=\"([^\"]+)\"").find(html)
            ?: Regex("href=\"([^\"]+)\"[^>]*title=\"Download Video\"").find(html)
            ?: return null
        // The href comes from HTML, so &amp; must be turned back into & before the URL is usable.
        val videoUrl = m.groupValues[1].replace("&amp;", "&")
        val thumb = Regex("download-items__thumb[^>]*>\\s*<img[^>]*src=\"([^\"]+)\"").find(html)
            ?.groupValues?.get(1)?.replace("&amp;", "&") ?: ""
        Log.i(TAG, "Threads resolved via lovethreads")
        return ResolvedMedia("Threads video", videoUrl, thumb, "Threads")
    }

    // ---- TikTok via tikwm.com (retry, then fallback to cobalt on failure) ------
    private fun tikTok(url: String): ResolvedMedia? {
        val api = "https://www.tikwm.com/api/?hd=1&url=" + URLEncoder.encode(url, "UTF-8")
        // Retry a few times with a short pause before giving up.
        repeat(3) { attempt ->
            if (attempt > 0) Thread.sleep(1200L)
            val body = try {
                val req = Request.Builder().url(api).header("User-Agent", UA).build()
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) {
                        Log.w(TAG, "tikwm HTTP ${r.code} (attempt ${attempt+1}/3)")
                        null
                    } else {
                        r.body?.string()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "tikwm request failed (attempt ${attempt+1}/3): ${e.message}")
                null
            } ?: return@repeat
            val root = JSONObject(body)
            // Code 0 is tikwm's success. Missing data or play URL returns null at once without
            // retrying; only a non-zero code or a failed request moves on to the next attempt.
            if (root.optInt("code", 0) == 0) {
                val d = root.optJSONObject("data") ?: return null
                val play = d.optString("hdplay").ifEmpty { d.optString("play") }
                if (play.isEmpty()) return null
                val title = d.optString("title").ifBlank { "TikTok video" }
                // d.optString("cover") = cover URL, used as the thumbnail.
                val cover = d.optString("cover")
                return ResolvedMedia(title, play, cover, "TikTok")
            }
            Log.w(TAG, "tikwm code ${root.optInt("code")}: ${root.optString("msg")}")
        }
        Log.w(TAG, "tikwm unavailable after retries -> falling back to cobalt/yt-dlp")
        return null
    }

    // ---- X / Twitter via api.vxtwitter.com ---------------------------------
    private fun twitter(url: String): ResolvedMedia? {
        // Takes the first run of digits after "status/", which is the post id in both x.com and
        // twitter.com links.
        val m = Regex("status/(\\d+)").find(url) ?: return null
        val id = m.groupValues[1]
        val req = Request.Builder()
            .url("https://api.vxtwitter.com/i/status/$id")
            .header("User-Agent", UA).build()
        val root = http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            JSONObject(r.body?.string() ?: return null)
        }
        val arr = root.optJSONArray("mediaURLs") ?: return null
        var mp4 = ""
        for (i in 0 until arr.length()) {
            val u = arr.optString(i)
            // The first .mp4 wins. Otherwise mp4 keeps the first non-mp4 entry only so the check
            // below rejects it: ["a.jpg","b.mp4"] gives b.mp4, ["a.jpg"] gives null.
            if (u.contains(".mp4")) { mp4 = u; break }
            if (mp4.isEmpty()) mp4 = u
        }
        if (mp4.isEmpty() || !mp4.contains(".mp4")) return null
        val title = root.optString("text").ifBlank { "X video" }
            .replace("\n", " ").trim().take(80)
        // X thumbnail: prendo il preview del primo media.
        var thumb = ""
        val ext = root.optJSONArray("media_extended")
        if (ext != null && ext.length() > 0) {
            val first = ext.optJSONObject(0)
            thumb = first?.optString("thumbnail_url") ?: ""
        }
        return ResolvedMedia(title, mp4, thumb, "X")
    }

    // ---- Instagram via public graphql endpoint ------------------------------
    private fun instagram(url: String): ResolvedMedia? {
        val code = Regex("/(?:p|reel|reels|tv)/([A-Za-z0-9_-]+)").find(url)
            ?.groupValues?.get(1) ?: return null
        val vars = "{\"shortcode\":\"$code\"}"
        val api = "https://www.instagram.com/graphql/query/?doc_id=10015901848480474&variables=" +
            URLEncoder.encode(vars, "UTF-8")
        val req = Request.Builder().url(api)
            .header("User-Agent", UA)
            .header("X-IG-App-ID", "936619743392459")
            .header("Accept", "*/*").build()
        val root = http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            JSONObject(r.body?.string() ?: return null)
        }
        val media = root.optJSONObject("data")?.optJSONObject("xdt_shortcode_media") ?: return null

        // Grab the display thumbnail (gives the card an image to show).
        val display = media.optString("display_url")
        var videoUrl = ""
        var thumb = display

        // Single video
        if (media.optBoolean("is_video")) {
            videoUrl = media.optString("video_url")
        } else {
            // Otherwise look INSIDE the sidecar (carousel) for the first video slide
            val edges = media.optJSONObject("edge_sidecar_to_children")?.optJSONArray("edges")
            if (edges != null) {
                for (i in 0 until edges.length()) {
                    val n = edges.optJSONObject(i)?.optJSONObject("node") ?: continue
                    if (n.optBoolean("is_video")) {
                        videoUrl = n.optString("video_url")
                        // A slide's image is used only when the post itself has no display_url.
                        if (thumb.isEmpty()) thumb = n.optString("display_url")
                        break
                    }
                }
            }
        }
        // Photo posts and carousels without a video slide return null so cobalt gets a try.
        if (videoUrl.isEmpty()) return null  // photo/carousel-no-video → fall back to cobalt/yt-dlp

        var title = "Instagram video"
        // getJSONObject throws when the caption is absent; the catch leaves the default title.
        try {
            val cap = media.getJSONObject("edge_media_to_caption").getJSONArray("edges")
            if (cap.length() > 0) title = cap.getJSONObject(0).getJSONObject("node").optString("text")
                .ifBlank { title }.replace("\n", " ").trim().take(80)
        } catch (_: Exception) {}
        Log.i(TAG, "Instagram resolved via graphql: $code")
        return ResolvedMedia(title, videoUrl, thumb, "Instagram")
    }

    // ---- Generic fallback via a public cobalt instance ----------------------
    // We try a list of instances in order and take the first that returns a
    // playable URL.
    private val cobaltInstances = listOf(
        "https://dwnld.nichind.dev",
        "https://co.otomir23.me",
        "https://cobalt-api.kwiatekmiki.com",
    )

    private fun cobalt(url: String, platformName: String): ResolvedMedia? {
        for (inst in cobaltInstances) {
            try {
                val body = JSONObject().put("url", url).toString()
                val req = Request.Builder().url(inst)
                    .header("Accept", "application/json")
                    .header("User-Agent", UA)
                    .post(body.toRequestBody("application/json".toMediaType())).build()
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) { Log.w(TAG, "cobalt $inst HTTP ${r.code}"); return@use }
                    val root = JSONObject(r.body?.string() ?: return@use)
                    val video = when (root.optString("status")) {
                        "stream", "tunnel", "redirect" -> root.optString("url")
                        "picker" -> root.optJSONArray("picker")?.optJSONObject(0)?.optString("url") ?: ""
                        else -> ""   // error / unknown status
                    }
                    if (video.isNotEmpty()) {
                        // Drops the file extension: "clip_123.mp4" gives "clip_123". The
                        // "<platform> video" default has no dot and passes unchanged.
                        val title = root.optString("filename").ifBlank { "$platformName video" }
                            .substringBeforeLast('.')
                        Log.i(TAG, "cobalt resolved $platformName via $inst")
                        return ResolvedMedia(title, video, "", platformName)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "cobalt $inst failed: ${e.message}")
            }
        }
        return null
    }

    // ---------- og: metadata scrape -------------------------------------------
    //
    // Fetches the page and reads `og:title` and `og:image`. Two UAs are tried:
    //
    //   1. `facebookexternalhit/1.1` — Meta's own crawler UA.
    //
    //   2. Generic Chrome UA — fallback.
    //
    // We iterate over the UAs and stop at the first response that carries
    // og:title or og:image.
    private fun enrichWithOg(media: ResolvedMedia, pageUrl: String): ResolvedMedia {
        // Only enrich if title looks like a cobalt-generated filename
        // (e.g. "facebook_<id>") or is empty/generic, or the thumbnail is missing.
        val uglyTitle = media.title.isBlank() ||
            media.title == "${media.platform} video" ||
            media.title.startsWith("facebook_") ||
            media.title.matches(Regex("^[a-z]+_\\d+$"))
        val missingThumb = media.thumbnail.isEmpty()
        // When the title and thumbnail are both usable the page is not fetched at all.
        if (!uglyTitle && !missingThumb) return media

        // UAs to try in order.
        val uas = listOf(
            // Meta's own external-hit crawler.
            "facebookexternalhit/1.1 (+http://www.facebook.com/externalhit_uatext.php)",
            // Generic browser fallback.
            UA
        )

        for (ua in uas) {
            try {
                val req = Request.Builder()
                    .url(pageUrl)
                    .header("User-Agent", ua)
                    .header("Accept", "text/html")
                    .build()
                val html = http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@use null
                    // Only the first 500,000 characters are scanned by the regexes; the whole body
                    // is still read by string().
                    r.body?.string()?.take(500_000) ?: return@use null
                } ?: continue   // no page → try next UA

                val ogTitle = ogContent(html, "og:title")
                val ogImage = ogContent(html, "og:image")
                // A page with neither tag tries the next UA. If every UA fails, media is returned
                // unchanged.
                if (ogTitle == null && ogImage == null) continue  // nothing useful → try next UA

                // Prefer og:title when our title is ugly; strip the Facebook
                // social-stats noise ("| N visualizzazioni | N reazioni").
                val newTitle = if (uglyTitle && !ogTitle.isNullOrBlank())
                    // The cleaned title is cut to 80 characters, the same limit as the other
                    // resolvers.
                    cleanOgTitle(ogTitle).replace("\n", " ").trim().take(80)
                else media.title

                // An existing thumbnail is never overwritten.
                val newThumb = if (media.thumbnail.isEmpty() && !ogImage.isNullOrBlank()) ogImage
                               else media.thumbnail

                Log.i(TAG, "og enrich ok (${media.platform}): title=${ogTitle != null} image=${ogImage != null}")
                return media.copy(title = newTitle, thumbnail = newThumb)
            } catch (e: Exception) {
                Log.w(TAG, "og enrich failed ($ua): ${e.message}")
                // try next UA
            }
        }
        return media
    }

    // Strip Facebook's " | N visualizzazioni / reazioni" noise from og:title.
    // The real caption is usually before the first "|".
    // Remove Facebook/Threads social-stats chunks ("1834 visualizzazioni |", "4 reactions |")
    // and return the first part that looks like an actual caption.
    private fun cleanOgTitle(t: String): String {
        val statsRe = Regex("(?i)(visualizzazioni|reazioni|views|reactions|likes|comments|shares|condivisioni|commenti|follower)")
        val parts = t.split('|').map { it.trim() }
            .filter { p ->
                p.isNotEmpty() &&
                !p.equals("Facebook", ignoreCase = true) &&
                // Drop segments that are pure social numbers: digits + stats keyword.
                !(statsRe.containsMatchIn(p) && p.any { it.isDigit() })
            }
        // If every segment was dropped, the whole trimmed title is returned.
        return parts.firstOrNull() ?: t.trim()
    }

    // Extract `content` from a single `<meta property="NAME" ...>` or
    // `<meta name="NAME" ...>` tag, with `content` either after or before the
    // name attribute.
    // Decodes the four HTML entities most common in og values plus numeric
    // character references.
    private fun ogContent(html: String, prop: String): String? {
        val re = Regex(
            "<meta[^>]+(?:property|name)=[\"']${prop}[\"'][^>]+content=[\"']([^\"']+)[\"']" +
            "|<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+(?:property|name)=[\"']${prop}[\"']"
        )
        val match = re.find(html) ?: return null
        // Group 1 = content-after-attr order; group 2 = content-before-attr order.
        val raw = match.groupValues[1].ifEmpty { match.groupValues[2] }
        return raw
            .replace("&amp;",  "&")
            .replace("&quot;", "\"")
            .replace("&lt;",   "<")
            .replace("&gt;",   ">")
            .replace(Regex("&#x([0-9a-fA-F]+);")) { String(Character.toChars(it.groupValues[1].toInt(16))) }
            .replace(Regex("&#(\\d+);"))           { String(Character.toChars(it.groupValues[1].toInt())) }
            .trim()
            .takeIf { it.isNotEmpty() }
    }

    /**
     * An unparsable URL or one without a host gives "", which no branch matches, so canHandle is
     * false and resolve returns null.
     */
    private fun hostOf(url: String): String = try {
        URI(url).host?.lowercase() ?: ""
    } catch (e: Exception) { "" }
}
