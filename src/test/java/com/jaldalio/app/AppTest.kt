/*
 * Checks the main screen's history, theme, app-update and engine features end to end. Each test
 * launches MainActivity under Robolectric against the default test server or a small JSON server.
 * opened() returns the next activity the launched one started, which is how the tests check what a
 * tap opened. The theme test closes its first launch midway and launches again.
 */
package com.jaldalio.app

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    @After fun close() = closeAll()

    /**
     * Throws on the !! if nothing was started; otherwise returns the intent so its data can be
     * compared.
     */
    private fun ActivityScenario<MainActivity>.opened(): Intent {
        var started: Intent? = null
        onActivity { started = shadowOf(it).nextStartedActivity }
        return started!!
    }

    @Test fun historyIsKeptOpensRemovesAndClears() {
        // History is stored before launch, newest first; the "Web" platform goes through the logo
        // fallback.
        HistoryStore.save(app, listOf(
            HistoryEntry("Newer clip", "X", "Best", "2 Jan 2026, 10:00", "", "content://media/external/downloads/2"),
            HistoryEntry("Older clip", "Web", "Audio", "1 Jan 2026, 10:00", "", "content://media/external/downloads/1"),
        ))
        val s = launch()
        ui.onNodeWithText("History").performClick()
        ui.onNodeWithText("Newer clip").performClick()
        assertEquals("content://media/external/downloads/2", s.opened().dataString)
        // The first Remove belongs to "Newer clip", because rows follow the stored order.
        ui.onAllNodesWithText("Remove").onFirst().performClick()
        ui.onNodeWithText("Newer clip").assertDoesNotExist()
        assertEquals(listOf("Older clip"), HistoryStore.load(app).map { it.title })
        ui.onNodeWithText("Clear all").performClick()
        ui.shows("No downloads yet")
        assertEquals(emptyList<HistoryEntry>(), HistoryStore.load(app))
    }

    @Test fun theThemeChoiceIsKeptAcrossRestarts() {
        launch()
        ui.onNodeWithText("Settings").performClick()
        ui.onNodeWithText("Light").performClick()
        // Closing before relaunching means the second view model must read the theme back from
        // storage.
        closeAll()
        val s = launch()
        assertEquals("light", s.vm.theme)
        ui.onNodeWithText("Settings").performClick()
        ui.onNodeWithText("Light").assertIsSelected()
    }

    @Test fun theStartCheckOffersTheStandInsVersionAndOpensItsChannel() {
        val s = launch()
        ui.onNodeWithText("Settings").performClick()
        // The check made at launch produces this message; nothing is tapped.
        ui.shows("Update available: v1.1.0")
        ui.onNodeWithText("Get the update").performScrollTo().performClick()
        assertEquals("https://t.me/jaldalio_test", s.opened().dataString)
    }

    @Test fun aManualCheckSaysWhenThisIsTheLatest() {
        // The server answers only the latest-version path, with version 1.0.0.
        launch(server = answering("/api/android/latest" to """{"version":"1.0.0"}"""))
        ui.onNodeWithText("Settings").performClick()
        ui.onNodeWithText("Check for updates").performScrollTo().performClick()
        ui.shows("You're on the latest version (v1.0.0)")
    }

    @Test fun theEngineShowsItsVersionAndReportsItsUpdate() {
        // Reads yt-dlp's version on the host, so this test needs yt-dlp installed and expects the
        // app to show that same version.
        val version = ProcessBuilder("yt-dlp", "--version").start().inputStream.bufferedReader().readText().trim()
        val s = launch()
        ui.onNodeWithText("Settings").performClick()
        ui.shows("yt-dlp $version")
        ui.onNodeWithText("Update engine").performClick()
        // Waits up to 120 s for engineMsg to leave its "Checking" state. The regex then accepts an
        // update, no update, or a failure message.
        ui.await(120) { s.vm.engineMsg?.startsWith("Checking") == false }
        assertTrue(s.vm.engineMsg!!, s.vm.engineMsg!!.matches(Regex("Engine updated to .+|Engine already up to date|Update failed: .+")))
    }
}
