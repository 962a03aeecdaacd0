package com.jaldalio.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.SoundPool
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jaldalio.host.MediaStoreProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSoundPool

/** The stand-in server from stubs/, started once, serving one clip whose id is 7301. */
object Stand {
    val clip = File(Files.createTempDirectory("media").toFile(), "7301 Sunset clip.mp4")
    val url: String by lazy {
        ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=blue:s=160x120:d=2",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", clip.path)
            .inheritIO().start().waitFor()
        val p = ProcessBuilder("python3", "stubs/server.py", clip.parent, "--port", "0", "--version", "1.1.0", "--channel", "https://t.me/jaldalio_test")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine().substringAfter("on ")
    }
    val clipUrl get() = "$url/media/7301%20Sunset%20clip.mp4"
}

/** A server on 127.0.0.1 that answers each given path with its JSON, anything else with 404. */
fun answering(vararg answers: Pair<String, String>): String {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex ->
        val body = answers.toMap()[ex.requestURI.path]?.toByteArray()
        ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        ex.responseBody.use { if (body != null) it.write(body) }
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
}

val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Closes what a test opened, each test class @After. The view model's background work is awaited
 * and the main looper run first: a state write after its test would post to a main looper that the
 * next test resets, leaving Compose's dispatcher waiting for ever.
 */
fun closeAll() = scenarios.toList().also { scenarios.clear() }.forEach { s ->
    runBlocking { withTimeout(60_000) { s.vm.viewModelScope.coroutineContext.job.children.toList().joinAll() } }
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    s.close()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Starts MainActivity as the phone does, with the setting pointed at [server] and the `activated` preference set. */
fun launch(
    activated: Boolean = true,
    intent: Intent = Intent(app, MainActivity::class.java),
    server: String = Stand.url,
    prefs: SharedPreferences.Editor.() -> Unit = {},
): ActivityScenario<MainActivity> {
    System.setProperty("jaldalio.server", server)
    // The view-model factory keeps the first test's Application in a static; each test has its own.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    app.getSharedPreferences("jaldalio", Context.MODE_PRIVATE).edit().putBoolean("activated", activated).apply(prefs).commit()
    return ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }
}

val ActivityScenario<MainActivity>.vm: DownloadViewModel
    get() {
        var vm: DownloadViewModel? = null
        onActivity { vm = ViewModelProvider(it)[DownloadViewModel::class.java] }
        return vm!!
    }

/** Sfx's sound pool, with every sound loaded and nothing played yet. */
fun sounds(): ShadowSoundPool {
    val pool = Sfx::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(Sfx) as SoundPool
    return shadowOf(pool).apply {
        listOf(R.raw.tap, R.raw.success, R.raw.error, R.raw.unlock).forEach { notifyResourceLoaded(it, true) }
        clearPlayed()
    }
}

/** The file saved as [name] in Downloads/JaldaLio. */
fun saved(name: String) =
    File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "JaldaLio/$name")

/** Waits for [condition]. */
fun ComposeTestRule.await(seconds: Int = 10, condition: () -> Boolean) =
    waitUntil(timeoutMillis = seconds * 1000L) { condition() }

/** Waits until [text] shows. */
fun ComposeTestRule.shows(text: String) = await { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
