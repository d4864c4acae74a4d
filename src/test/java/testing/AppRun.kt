package testing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.cocos2dx.lib.JsbBridge
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the app as a phone does: the launcher activity (or the one a tapped link resolves to), then
 * every activity of this app that it starts, each created and resumed in turn.
 */
object AppRun {
    val started = ArrayList<Activity>()

    fun start(link: String? = null, onStart: (Intent) -> Unit = {}): Activity {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        val intent = if (link == null) pm.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).also {
            val info = pm.resolveActivity(it, 0)!!.activityInfo
            it.setClassName(info.packageName, info.name)
        }
        started.clear()
        launch(intent, onStart)
        follow(onStart)
        return started.last()
    }

    fun launch(intent: Intent, onStart: (Intent) -> Unit = {}): Activity {
        onStart(intent)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        started.add(Robolectric.buildActivity(cls, intent).setup().get())
        idle()
        return started.last()
    }

    /** Creates each activity of this app's own that was started; other apps' intents are only reported. */
    fun follow(onStart: (Intent) -> Unit = {}) {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return
            if (next.component?.packageName == app.packageName) launch(next, onStart) else onStart(next)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Calls the bridge as the engine does and runs what that posts. */
    fun call(name: String, id: String, json: String = "{}") {
        JsbBridge.onScript(name, id, json)
        idle()
    }

    /** The JSON of the last reply evaluated for name, null when none. */
    fun reply(name: String): JSONObject? {
        val script = evaluated().lastOrNull { it.startsWith("window.NativeReflex.$name(") } ?: return null
        return JSONObject(script.substring(script.indexOf(", ") + 2, script.length - 1))
    }

    /** Scripts the engine stand-in has evaluated so far. */
    fun evaluated(): List<String> =
        ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).map { it.msg }
}
