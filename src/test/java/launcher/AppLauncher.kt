package launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import org.cocos2dx.lib.JsbBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testing.AppRun
import java.io.File

/**
 * The start command (see README): opens the app under Robolectric as a phone would, with an
 * optional link (-Dlink=URI) and bridge calls (-Dcalls="name id json; ..."; "upi <app> <url>" goes
 * to onSeUpiPayEvent), prints what happens and writes target/screen.png of the top activity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AppLauncher {

    @Test
    fun run() {
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val top = AppRun.start(link) { println("started: $it") }
        for (call in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (name, id, json) = (call.split(' ', limit = 3) + listOf("", "")).take(3)
            println("call: $name $id $json")
            if (name == "upi") JsbBridge.onSeUpiPayEvent(id, json) else JsbBridge.onScript(name, id, json.ifEmpty { "{}" })
            AppRun.idle()
            AppRun.follow { println("started: $it") }
        }
        AppRun.evaluated().forEach { println("evalString: $it") }
        val current = AppRun.started.lastOrNull { !it.isFinishing } ?: return println("top activity: none")
        println("top activity: ${current.javaClass.name}")
        val view = current.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png (top: $top)")
    }
}
