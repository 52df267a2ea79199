/*
 * Prepares the host, adds five photos twenty days apart, opens MainActivity, waits until its grid
 * shows all five, then clicks each tab before capturing it.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.GridView
import cn.pelbenor.cloudphoto.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The start command (see README): the host starts the app as a phone would, with the stand-ins of
 * stubs/, and writes a screenshot of each tab to target/screenshot-TAB.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Host.prepare(app)
        val day = 86_400_000L
        listOf(Color.rgb(220, 90, 60), Color.rgb(60, 140, 210), Color.rgb(90, 170, 90), Color.rgb(230, 180, 50), Color.rgb(150, 90, 190))
            .forEachIndexed { i, color -> Host.photo(app, "IMG_$i.jpg", color, 1_780_000_000_000L - i * 20 * day) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val grid = Host.views(root).filterIsInstance<GridView>().first()
        Host.idle({ grid.count == 5 && grid.childCount == 5 }); Host.idle(millis = 1_500)
        for ((label, name) in listOf("本地" to "local", "云端" to "cloud", "我的" to "profile")) {
            Host.text(root, label).performClick()
            Host.idle(millis = 300)
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File("target/screenshot-$name.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
