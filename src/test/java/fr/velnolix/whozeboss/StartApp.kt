package fr.velnolix.whozeboss

import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.drawToBitmap
import fr.velnolix.whozeboss.stubs.UpdateServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the app in Robolectric as Android does, from the manifest's
 * launcher intent, with the update server stand-in serving a newer release, and writes what the
 * screen shows to target/start.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        UpdateServer(File(UpdateServer.HOST, "newer.apk")).use { launch() }
    }

    private fun launch() {
        val app = launchApp()
        // Lets the automatic update check come back.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        app.onActivity { activity ->
            val file = File("target/start.png").absoluteFile
            file.outputStream().use { out -> activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, out) }
            println("Écran de l’application : $file")
        }
        closeApp()
    }
}
