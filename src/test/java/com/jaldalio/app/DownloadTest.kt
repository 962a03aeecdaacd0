/*
 * Drives MainActivity under Robolectric through its Compose UI and checks the view model's state
 * after each download: the done message, history entries, progress text, daily count and error.
 * Each test launches the activity, sometimes with preset preferences or an incoming intent, then
 * calls the download helper, which returns only once vm.busy is false. Saved files are compared
 * byte for byte with Stand.clip, and played sound resources are checked through sounds(). One test
 * changes Build.VERSION.SDK_INT and resets it in a finally block.
 */
package com.jaldalio.app

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val ui = createEmptyComposeRule()
    @After fun close() = closeAll()

    /**
     * Types the link, picks the quality option by its label and presses the first node labelled
     * Download, then waits up to 60 for vm.busy to clear, so callers read results only after this
     * returns.
     */
    private fun ActivityScenario<MainActivity>.download(link: String, quality: String = "Best") {
        ui.onNodeWithText("Paste video link").performTextReplacement(link)
        ui.onNodeWithText(quality).performClick()
        ui.onAllNodesWithText("Download").onFirst().performClick()
        ui.await(60) { !vm.busy }
    }

    @Test fun eachSitesResolverSavesTheDirectMediaWithMbProgress() {
        val s = launch()
        val sfx = sounds()
        val links = listOf(
            "https://www.tiktok.com/@sun/video/7301" to "TikTok", "https://x.com/sun/status/7301" to "X",
            "https://www.instagram.com/reel/7301/" to "Instagram", "https://www.facebook.com/watch/?v=7301" to "Facebook",
            "https://www.threads.net/@sun/post/7301" to "Threads",
        )
        // All five downloads run in one activity, so history grows by one entry on each pass.
        for ((link, platform) in links) {
            s.download(link)
            assertEquals(link, "Saved to Downloads/JaldaLio", s.vm.done)
            assertEquals(platform, s.vm.history[0].platform)
            // These links are expected to report progress as "0.0 / 0.0 MB", whereas the yt-dlp
            // test below expects "100%".
            assertEquals("0.0 / 0.0 MB", s.vm.progressText)
        }
        // History is newest first, so the expected list is the reversed input: Threads at index 0
        // and TikTok last.
        assertEquals(links.map { it.second }.reversed(), s.vm.history.map { it.platform })
        // The last entry is the first download, the TikTok link.
        assertEquals("Sunset clip", s.vm.history.last().title)
        assertArrayEquals(Stand.clip.readBytes(), saved("Sunset clip.mp4").readBytes())
        assertTrue(sfx.wasResourcePlayed(R.raw.tap))
        // The success sound is polled with ui.await rather than asserted at once, unlike the tap
        // sound.
        ui.await { sfx.wasResourcePlayed(R.raw.success) }
    }

    @Test fun aResolverMissFallsBackToYtDlpAndAFailureGivesTheSlotBack() {
        val s = launch()
        val sfx = sounds()
        // Id 999 is expected to fail with an error tagged "[TikTok]", and dayCount staying 0 shows
        // the failure left the daily count unchanged.
        s.download("https://www.tiktok.com/@sun/video/999")
        assertTrue(s.vm.error!!, s.vm.error!!.contains("[TikTok]"))
        assertEquals(0, s.vm.dayCount)
        ui.await { sfx.wasResourcePlayed(R.raw.error) }
    }

    @Test fun otherLinksGoThroughYtDlpAtTheChosenQuality() {
        val s = launch()
        // Waits for engineReady before any path that needs it.
        ui.await(20) { s.vm.engineReady }
        // The URL sits inside extra words, which tests that the link is picked out of surrounding
        // text.
        s.download("look: ${Stand.clipUrl} !", "720p")
        assertEquals("Saved to Downloads/JaldaLio", s.vm.done)
        assertEquals("100%", s.vm.progressText)
        // Date and uri are copied from the actual entry, so only title, platform, quality and the
        // empty field are compared.
        assertEquals(HistoryEntry("7301 Sunset clip", "Web", "720p", s.vm.history[0].date, "", s.vm.history[0].uri), s.vm.history[0])
        assertArrayEquals(Stand.clip.readBytes(), saved("7301 Sunset clip.mp4").readBytes())
        assertEquals(1, s.vm.dayCount)
    }

    @Test fun audioIsExtractedFromTheResolversMedia() {
        val s = launch()
        ui.await(20) { s.vm.engineReady }
        s.download("https://www.tiktok.com/@sun/video/7301", "Audio")
        assertEquals(s.vm.error, "Saved to Downloads/JaldaLio", s.vm.done)
        assertEquals("Audio", s.vm.history[0].quality)
        assertTrue(saved("Sunset clip.mp3").length() > 0)
    }

    @Test fun linkRules() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Presets today's key with a count of 500, so the first valid link is refused.
        val s = launch(prefs = { putString("dayKey", today).putInt("dayCount", 500) })
        s.download("no link here")
        ui.shows("Paste a valid video link first")
        s.download(Stand.clipUrl)
        ui.shows("Daily limit reached (500 downloads). Come back tomorrow.")
        ui.shows("Today: 500 / 500 downloads")
        // While busy, start() is expected to leave error null.
        s.vm.busy = true; s.vm.error = null
        s.vm.start()
        assertNull(s.vm.error)
    }

    @Test fun sharedTextFillsTheLinkField() {
        // A shared text/plain intent fills the URL field with the extracted link but does not
        // start a download.
        val s = launch(intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Watch this https://x.com/sun/status/7301 wow"))
        assertEquals("https://x.com/sun/status/7301", s.vm.url)
        ui.shows("https://x.com/sun/status/7301")
        assertFalse(s.vm.busy)
    }

    @Test fun aViewLinkStartsItsDownloadByItself() {
        val link = Uri.encode("https://x.com/sun/status/7301")
        val s = launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("jaldalio://open?url=$link")).setClass(app, MainActivity::class.java))
        ui.await(30) { s.vm.done != null }
        assertFalse(s.vm.pendingAutoStart)
        assertEquals("X", s.vm.history[0].platform)
    }

    @Test fun belowQStorageIsAskedForThenTheDownloadStarts() {
        val s = launch()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        s.download("https://x.com/sun/status/7301")
        // Below Q the download does not start until the storage permission request is answered.
        assertFalse(s.vm.busy)
        s.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            shadowOf(a.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
            // Calls the activity's permission callback directly with a granted result.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        }
        try {
            ui.await(30) { s.vm.done != null }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        assertArrayEquals(Stand.clip.readBytes(), saved("Sunset clip.mp4").readBytes())
    }
}
