/*
 * Drives the activation gate through MainActivity under Robolectric. Each test launches with
 * activated set to false and points the app at a server. activate types a key, taps Activate and
 * waits for the expected text. The tests cover four cases: the default server refusing any key
 * while a blank key is ignored; a device-recovery answer unlocking the main screen with no key
 * typed; each refusal, plus a server that answers only 404, giving its own message; and an
 * accepted key showing the welcome dialog and playing the unlock sound.
 */
package com.jaldalio.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @get:Rule val ui = createEmptyComposeRule()
    @After fun close() = closeAll()

    private fun activate(key: String, message: String) {
        ui.shows("Activation key")
        ui.onNodeWithText("Activation key").performTextInput(key)
        ui.onNodeWithText("Activate").performClick()
        ui.shows(message)
    }

    @Test fun startsOnTheGateAndTheStandInRefusesAnyKey() {
        val s = launch(activated = false)
        ui.shows("Activate")
        assertTrue(s.vm.activationChecked)
        ui.onNodeWithText("Activate").performClick()   // blank key: ignored
        assertFalse(s.vm.activating); assertNull(s.vm.activationMsg)
        activate("JL-1234", "Invalid key. Check it and try again.")
        assertFalse(Activation.isActivated(app))
    }

    @Test fun recoveryRestoresTheActivationOfThisDevice() {
        launch(activated = false, server = answering("/api/device" to """{"ok":true}"""))
        // Seeing the download counter proves the main screen opened without a key being typed.
        ui.shows("Today: 0 / 500 downloads")
        assertTrue(Activation.isActivated(app))
    }

    @Test fun eachRefusalGivesItsMessage() {
        launch(activated = false, server = answering("/api/activate" to """{"ok":false,"reason":"used"}"""))
        activate("JL-1", "This key is already used on another phone.")
        System.setProperty("jaldalio.server", answering())   // every answer a 404
        activate("JL-2", "Couldn't reach the server. Check your connection.")
    }

    @Test fun anAcceptedKeyWelcomesAndPlaysTheUnlockSound() {
        launch(activated = false, server = answering("/api/activate" to """{"ok":true}"""))
        val sfx = sounds()
        activate("JL-1234", "Welcome to JaldaLio")
        assertTrue(Activation.isActivated(app))
        // The sound plays from an effect after the dialog appears, so it is waited for rather than
        // checked at once.
        ui.await { sfx.wasResourcePlayed(R.raw.unlock) }
        ui.onNodeWithText("Start downloading").performClick()
        ui.onNodeWithText("Welcome to JaldaLio").assertDoesNotExist()
    }
}
