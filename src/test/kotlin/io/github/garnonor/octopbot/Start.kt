package io.github.garnonor.octopbot

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.stubs.KeyStoreStandIn
import io.github.garnonor.octopbot.stubs.StandIns
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric hosts MainActivity through OctopApplication, with the stand-in servers
 * of stubs/ running and the fixed hosts pointed at them. What the first screen shows is written to
 * target/start.png, and its texts to the console. (Not a test: surefire runs it only when named with -Dtest=Start.)
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        ComposeProbe.pauseFrames()
        KeyStoreStandIn.install()
        StandIns.start()
        ComposeProbe.launch(MainActivity::class.java).also { ComposeProbe.idle(200) }.get().let { activity ->
            run {
                val view = activity.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                val file = File("target/start.png")
                file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen written to ${file.absolutePath}")
                ComposeProbe.texts(activity).forEach { println("  $it") }
            }
        }
    }
}
