package com.jaldalio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.jaldalio.host.MediaStoreProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start under Robolectric: `mvn test -Dtest=AppLauncher -Dseconds=N` opens MainActivity with
 * the launcher intent, keeps the main looper going for N seconds, then prints the screen's text
 * and writes target/screen.png. It asserts nothing. The phone's media store comes from stubs/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        repeat(System.getProperty("seconds", "5").toInt() * 10) { Thread.sleep(100); app.waitForIdle() }
        fun texts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
                .map { it.text } + n.children.flatMap(::texts)
        println(texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n", "---- screen ----\n"))
        val view = app.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
