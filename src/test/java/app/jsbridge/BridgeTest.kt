/*
 * Tests the native bridge between the game and the app. AppRun.call invokes a method by name with
 * a callback id, and each reply is a script evaluated in the game that passes the id back. It also
 * checks how WebJsbBridge relays page messages to the game. Finally, it checks the UPI launch
 * through JsbBridge.onSeUpiPayEvent, which opens the chosen payment app when it resolves and its
 * market page otherwise.
 */
package app.jsbridge

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebView
import app.core2.ActivityStack
import org.cocos2dx.lib.JsbBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppRun

/** The game's bridge, the message relay and the UPI launch. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun repliesCarryTheIdAsALiteralAndExitFinishesEveryActivity() {
        AppRun.start()
        AppRun.call("xlGetClipboardText", "12")
        AppRun.call("xlGetClipboardText", "a\"1")
        val scripts = AppRun.evaluated()
        // A numeric id is written as a number; any other id becomes a JSON string with its quote
        // escaped.
        assertEquals("window.NativeReflex.xlGetClipboardText(12, {\"ret\":\"\"})", scripts[0])
        assertEquals("window.NativeReflex.xlGetClipboardText(\"a\\\"1\", {\"ret\":\"\"})", scripts[1])

        AppRun.call("xlUnknown", "1")
        AppRun.call("xlShareAppToFacebook", "2")
        // An unknown method and xlShareAppToFacebook give no reply here and start nothing.
        assertEquals(2, AppRun.evaluated().size)
        assertNull(shadowOf(app).nextStartedActivity)

        // Copied before the exit, so the check covers every activity tracked at that point.
        val tracked = ArrayList(ActivityStack.activities)
        assertTrue(tracked.any { it.javaClass.simpleName == "AppActivity" })
        AppRun.call("xlExitApp", "3")
        assertTrue(tracked.all { it.isFinishing })

        // With no game activity there is nowhere to reply, so no script is added.
        JsBridge.activity = null
        AppRun.call("xlGetClipboardText", "4")
        assertEquals(2, AppRun.evaluated().size)
    }

    @Test
    fun pageMessagesAreRelayedToTheGameAsLiterals() {
        val game = AppRun.start()
        val page = WebJsbBridge(WebView(game), game)
        // Valid JSON, object or string, goes into postMessage as it is; "{bad" and the empty
        // string are dropped.
        page.callNativeMethod2("jsGamePostMessage", "1", """{"seat":3}""")
        page.callNativeMethod2("jsGamePostMessage", "2", "\"hi\"")
        page.callNativeMethod2("jsGamePostMessage", "3", "{bad")
        page.callNativeMethod2("jsGamePostMessage", "4", "")
        // The relayed scripts appear only after the main looper runs.
        AppRun.idle()
        assertEquals(listOf(
            "if(window._windowCompat) {window._windowCompat.postMessage({\"seat\":3}, \"*\");} else {window.postMessage({\"seat\":3}, \"*\");}",
            "if(window._windowCompat) {window._windowCompat.postMessage(\"hi\", \"*\");} else {window.postMessage(\"hi\", \"*\");}"
        ), AppRun.evaluated())
    }

    /**
     * Registers an activity under pkg whose VIEW filter takes scheme, so intents with that scheme
     * resolve to it.
     */
    private fun handle(pkg: String, scheme: String) {
        val component = ComponentName(pkg, "$pkg.Pay")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun upiOpensThePaymentAppOrItsMarketPage() {
        AppRun.start()
        val url = "upi://pay?pa=room@bank&am=10.00"
        JsbBridge.onSeUpiPayEvent("gpay", url)
        // When nothing handles the chosen app, the user is sent to its market page.
        assertEquals("market://details?id=com.google.android.apps.nbu.paisa.user", shadowOf(app).nextStartedActivity.dataString)
        handle("com.phonepe.app", "phonepe")
        JsbBridge.onSeUpiPayEvent("phonepe", url)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // Once the app resolves, the upi scheme is swapped for the app's own scheme and the rest
        // of the URL is kept.
        assertEquals("phonepe://pay?pa=room@bank&am=10.00", started.dataString)

        JsbBridge.onSeUpiPayEvent("all", url)
        JsbBridge.onSeUpiPayEvent("unknown", url)
        JsbBridge.onSeUpiPayEvent("", url)
        JsbBridge.onSeUpiPayEvent("paytm", "")
        // "all" with no upi handler, an unknown name, an empty name and an empty URL all start
        // nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        handle("in.org.npci.upiapp", "upi")
        JsbBridge.onSeUpiPayEvent("all", url)
        // With a upi handler present, "all" opens the URL unchanged.
        assertEquals(url, shadowOf(app).nextStartedActivity.dataString)
    }
}
