/*
 * Tests the in-app web pages: WebBrowserActivity, the WebViewDialogFragment dialog and
 * WebLoginActivity, each with a WebView whose JsBridge interface is a WebJsbBridge. Pages open
 * from the game through xlOpenBrowser, from pages through jsOpenBrowser, and through
 * WebViewLauncher and WebViewHelper. openType picks a browser activity, a dialog inside the top
 * page, or another started activity. Bridge calls from a page answer by evaluating
 * onNativeCallback(name, id, data) in that page, which the helpers parse back. Further tests cover
 * the back key, visibility events, the host whitelist for the bridge, URL schemes and the file
 * chooser.
 */
package app.jsbridge

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.pu.teenpatti.cup.android.activity.WebBrowserActivity
import com.pu.teenpatti.cup.android.activity.WebLoginActivity
import com.pu.teenpatti.cup.android.webview.WebViewDialogFragment
import com.pu.teenpatti.cup.android.webview.WebViewLauncher
import com.teenpattipkgames.android.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testing.AppRun
import java.lang.reflect.Proxy

/** Web pages, the page bridge and the openers, from the game's start. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val u = "http://webgame.example/"
    /**
     * Titles are "T" plus the mode, so a mode-1 page shows "T1".
     */
    private fun browser(path: String, mode: Int = 0) = WebBrowserActivity.createIntent(app, "T$mode", u + path, true, mode, false, false, null)
    private fun web(a: Activity) = a.findViewById<WebView>(R.id.webView)
    /**
     * Null when the page has no bridge, as on a host outside the whitelist.
     */
    private fun bridge(w: WebView) = shadowOf(w).getJavascriptInterface("JsBridge") as WebJsbBridge?
    private fun js(w: WebView, name: String, json: String = "{}", id: String = "1") { bridge(w)!!.callNativeMethod2(name, id, json); AppRun.idle() }
    private fun last(w: WebView) = shadowOf(w).lastEvaluatedJavascript
    /** (name, id, data) of the page's last onNativeCallback. */
    private fun answer(w: WebView) = JSONArray("[" + last(w).removePrefix("onNativeCallback(").dropLast(1) + "]")
    private fun seen(w: WebView) = JSONObject(answer(w).getString(2)).getString("visibility")
    /**
     * Null when nothing was started.
     */
    private fun opened() = shadowOf(app).nextStartedActivity?.getStringExtra("url")
    private fun gamePage(): WebBrowserActivity {
        AppRun.start()
        AppRun.call("xlOpenBrowser", "1", """{"url":"${u}p","openType":1}""")
        // follow starts the activity the game asked for, which becomes the last started one.
        AppRun.follow()
        return AppRun.started.last() as WebBrowserActivity
    }
    /**
     * Registers an activity under pkg with a filter for the action and, when given, a scheme and a
     * MIME type, so matching intents resolve.
     */
    private fun handle(action: String, scheme: String? = null, type: String? = null, pkg: String = "other.app") {
        val c = ComponentName(pkg, "$pkg.$action")
        shadowOf(app.packageManager).addActivityIfNotPresent(c)
        shadowOf(app.packageManager).addIntentFilterForActivity(c, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT); scheme?.let { addDataScheme(it) }; type?.let { addDataType(it) } })
    }

    @Test
    fun theGameAndPagesOpenPagesByOpenType() {
        val page = gamePage()
        // A page opened from the game with openType 1 gets dark_mode and an empty title.
        assertTrue(page.intent.getBooleanExtra("dark_mode", false))
        assertEquals("", page.supportActionBar!!.title)
        assertEquals(u + "p", shadowOf(web(page)).lastLoadedUrl)
        // openType 2 opens a dialog fragment inside the top page and hands it extra_data.
        AppRun.call("xlOpenBrowser", "2", """{"url":"${u}d","openType":2,"extra_data":"x1"}""")
        val dialog = page.supportFragmentManager.findFragmentByTag(WebViewDialogFragment.TAG) as WebViewDialogFragment
        assertEquals("x1", dialog.h5ExtraData)
        val dialogWeb = dialog.requireView().findViewById<WebView>(R.id.webView)
        assertEquals(u + "d", shadowOf(dialogWeb).lastLoadedUrl)
        // A request that answers only getUrl; every other method returns null.
        val tap = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(u + "link") else null } as WebResourceRequest
        // A link tapped in the dialog loads in the same WebView: the client returns true and no
        // activity starts.
        assertTrue(shadowOf(dialogWeb).webViewClient.shouldOverrideUrlLoading(dialogWeb, tap))
        assertEquals(u + "link", shadowOf(dialogWeb).lastLoadedUrl)
        assertNull(opened())
        // Types 3 and 7 start an activity that carries the url.
        for (type in listOf(3, 7)) {
            AppRun.call("xlOpenBrowser", "3", """{"url":"$u$type","openType":$type}""")
            assertEquals(u + type, opened())
        }
        // Through WebViewLauncher from the application context, type 2 starts an activity instead
        // of a dialog.
        WebViewLauncher.open(app, 2, WebParams(u + "app"))
        assertEquals(u + "app", opened())
        WebViewHelper.openUrl(page, u)
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("dark_mode", false))
        js(web(page), "jsOpenBrowser", """{"url":"${u}js","openType":1}""")
        assertEquals(u + "js", opened())
        // A missing url or a missing openType throws JSONException and opens nothing.
        assertThrows(JSONException::class.java) { AppRun.call("xlOpenBrowser", "4", """{"openType":1}""") }
        assertThrows(JSONException::class.java) { AppRun.call("xlOpenBrowser", "5", """{"url":"${u}x"}""") }
        assertNull(opened())
    }

    @Test
    fun browserLayoutUserAgentAndNewIntent() {
        AppRun.start()
        val alt = Robolectric.buildActivity(WebBrowserActivity::class.java, browser("a", 1)).setup().get()
        // Mode 1 hides the main app bar, shows the alternative one with the title in
        // toolbar_title_1, and sets orientation 1.
        assertEquals(listOf(GONE, VISIBLE), listOf(alt.appBarLayout.visibility, alt.appBarLayoutAlt.visibility))
        assertEquals("T1", alt.findViewById<android.widget.TextView>(R.id.toolbar_title_1).text)
        assertEquals(1, alt.requestedOrientation)
        val ua = web(alt).settings.userAgentString
        // The default user agent loses "Version/4.0" and gains " dwebview/4.58.0" at its end.
        assertFalse(ua.contains("Version/4.0"))
        assertTrue(ua.endsWith(" dwebview/4.58.0"))

        // xl_immersion=1 in the URL gives inner mode 2 with both bars hidden, and xl_orientation=0
        // sets orientation 0.
        val c = Robolectric.buildActivity(WebBrowserActivity::class.java, browser("i?xl_immersion=1&xl_orientation=0")).setup()
        assertEquals(2, c.get().innerMode)
        assertEquals(listOf(GONE, GONE), listOf(c.get().appBarLayout.visibility, c.get().appBarLayoutAlt.visibility))
        assertEquals(0, c.get().requestedOrientation)
        // A new intent reloads the same activity with the new URL.
        c.newIntent(browser("n"))
        assertEquals(u + "n", shadowOf(web(c.get())).lastLoadedUrl)
        // A relative path is resolved against the portal base URL.
        c.newIntent(WebBrowserActivity.createIntent(app, "R", "pages/r", true, 0, false, false, null))
        assertEquals("https://portal.example/pages/r", shadowOf(web(c.get())).lastLoadedUrl)
    }

    @Test
    fun pageBridgeNamesAnswerThroughOnNativeCallback() {
        val page = gamePage()
        val w = web(page)
        // The method must carry JavascriptInterface, since WebView exposes only annotated methods
        // to page script.
        assertNotNull(WebJsbBridge::class.java.getMethod("callNativeMethod2", String::class.java, String::class.java,
            String::class.java).getAnnotation(JavascriptInterface::class.java))
        // An id containing a quote comes back unchanged through the callback.
        js(w, "jsGetAppInfo", id = "a\"1")
        assertEquals(listOf("jsGetAppInfo", "a\"1"), listOf(answer(w).getString(0), answer(w).getString(1)))
        assertEquals("android", JSONObject(answer(w).getString(2)).getString("App-Type"))
        js(w, "jsGetSupportMethodList")
        assertEquals(JsBridgeNames.supportedMethods.size, JSONObject(answer(w).getString(2)).getJSONArray("method_list").length())
        // A colour without # is read as hex, so "ff0000" gives opaque red; a colour name also
        // works, and leaving the colour out keeps the last one.
        js(w, "jsSetTitle", """{"title":"Hi","color":"ff0000"}""")
        assertEquals("Hi", page.titleView.text)
        assertEquals(0xffff0000.toInt(), page.titleView.currentTextColor)
        js(w, "jsSetTitle", """{"title":"Named","color":"blue"}""")
        assertEquals(0xff0000ff.toInt(), page.titleView.currentTextColor)
        js(w, "jsSetTitle", """{"title":"Plain"}""")
        assertEquals(listOf("Plain", 0xff0000ff.toInt()), listOf(page.titleView.text, page.titleView.currentTextColor))
        js(w, "jsShowToast", """{"message":"hey"}""")
        assertEquals("hey", ShadowToast.getTextOfLatestToast())
        // the share app's result comes back through RouteManager and ModuleRegistry to the page
        handle(Intent.ACTION_SEND, type = "text/plain", pkg = "com.whatsapp")
        js(w, "jsShare", """{"title":"t","url":"u"}""", "s1")
        val share = shadowOf(page).nextStartedActivityForResult
        // The share starts for result with request code 256; RESULT_OK reaches the page as code 0
        // under the share call's id s1.
        assertEquals(256, share.requestCode)
        shadowOf(page).receiveResult(share.intent, Activity.RESULT_OK, null)
        AppRun.idle()
        assertEquals("s1", answer(w).getString(1))
        assertEquals(0, JSONObject(answer(w).getString(2)).getInt("code"))
        js(w, "jsOpenNewWebview", """{"title":"N","url":"${u}n","screentype":1}""")
        val next = shadowOf(app).nextStartedActivity
        // screentype arrives in the extra innner.
        assertEquals(listOf("N", 1), listOf(next.getStringExtra("title"), next.getIntExtra("innner", 0)))
        js(w, "jsClosePage")
        assertTrue(page.isFinishing)
    }

    @Test
    fun closeAllStopsAtTheFirstOtherActivity() {
        val under = gamePage()
        val login = AppRun.launch(WebLoginActivity.createIntent(app, u + "l", null)) as WebLoginActivity
        assertNotNull(bridge(login.webView.webView))
        val top = listOf(AppRun.launch(browser("2")), AppRun.launch(browser("3")))
        // Closing all from the top page finishes both browser pages above the login page and stops
        // there, so the login page and the game's page below it survive.
        js(web(top[1]), "jsCloseAllPage")
        assertTrue(top.all { it.isFinishing })
        assertFalse(login.isFinishing || under.isFinishing)
    }

    @Test
    fun backAsksARegisteredPageAndVisibilityReachesPagesAndDialogs() {
        AppRun.start()
        val c = Robolectric.buildActivity(WebBrowserActivity::class.java, browser("p")).setup()
        val page = c.get()
        val w = web(page)
        AppWebView.showWebDialog(page, u + "d", null)
        AppRun.idle()
        val dialog = page.supportFragmentManager.findFragmentByTag(WebViewDialogFragment.TAG)!!
        val dw = dialog.requireView().findViewById<WebView>(R.id.webView)
        // The dialog registers for visibleChange, while the page registers and then unregisters,
        // so only the dialog hears pause and resume.
        js(dw, "jsRegister", "visibleChange")
        js(w, "jsRegister", "visibleChange")
        js(w, "jsUnregister", "visibleChange")
        c.pause(); AppRun.idle()
        assertEquals(listOf("visibleChange", "hidden"), listOf(answer(dw).getString(0), seen(dw)))
        // The page's WebView gets no script at all.
        assertNull(last(w))
        c.resume(); AppRun.idle()
        assertEquals("visible", seen(dw))
        js(dw, "jsClosePage")
        // jsClosePage in the dialog removes the dialog, not the activity.
        assertFalse(dialog.isAdded)

        shadowOf(w).setCanGoBack(true)
        // Without a registered handler, back steps back in the WebView history when it can.
        page.onBackPressed()
        assertEquals(1, shadowOf(w).goBackInvocations)
        js(w, "jsRegister", "onBackPressed")
        // With onBackPressed registered, back asks the page, and its jsReturnValue under the
        // callback's id decides: true keeps the page, false finishes it.
        for (ret in listOf(true, false)) {
            page.onBackPressed()
            AppRun.idle()
            js(w, "jsReturnValue", """{"ret":$ret}""", answer(w).getString(1))
            assertEquals(!ret, page.isFinishing)
        }
        // While the page answers back presses, the WebView history is left alone.
        assertEquals(1, shadowOf(w).goBackInvocations)
    }

    @Test
    fun bridgeOnlyOnWhitelistedHostsAndLinksBySchemes() {
        AppRun.start()
        val w = web(AppRun.launch(browser("p")))
        val client = shadowOf(w).webViewClient
        // A host outside the whitelist is not overridden and gets no bridge.
        assertFalse(client.shouldOverrideUrlLoading(w, "https://other.example/x"))
        assertNull(bridge(w))
        WebConfig.updateConfig(JSONObject("""{"web_url":{"js_api_white_hosts":["other.example"]}}"""))
        // A host added to the whitelist gets the bridge on load, and a later update with an empty
        // config does not remove it.
        assertFalse(client.shouldOverrideUrlLoading(w, "https://other.example/y"))
        WebConfig.updateConfig(JSONObject())
        assertNotNull(bridge(w))

        // From here, startActivity throws when no activity resolves the intent.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(w, "phonepe://pay?am=1"))
        // With no app for the scheme, the URL is still overridden and the failure is logged with
        // the scheme.
        assertTrue(ShadowLog.getLogsForTag("AppWebView").any { it.msg == "phonepe" })   // success false
        handle(Intent.ACTION_VIEW, "phonepe")
        handle(Intent.ACTION_DIAL, "tel")
        assertTrue(client.shouldOverrideUrlLoading(w, "phonepe://pay?am=2"))
        assertEquals("phonepe://pay?am=2", shadowOf(app).nextStartedActivity.dataString)
        // Once the scheme resolves, the URL starts the app and nothing more is logged.
        assertEquals(1, ShadowLog.getLogsForTag("AppWebView").count { it.msg == "phonepe" })
        assertTrue(client.shouldOverrideUrlLoading(w, "tel:123"))
        // tel: opens the dialer through ACTION_DIAL.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
    }

    class Params(private val capture: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun fileInputGoesToCameraOrGallery() {
        AppRun.start()
        handle(MediaStore.ACTION_IMAGE_CAPTURE)
        handle(Intent.ACTION_PICK, type = "image/*")
        val page = AppRun.launch(browser("p"))
        val w = web(page)
        // Starts as an empty array, so a later null shows the callback ran with null.
        var got: Array<Uri>? = arrayOf()
        fun choose(capture: Boolean): Intent? {
            shadowOf(w).webChromeClient!!.onShowFileChooser(w, ValueCallback { got = it }, Params(capture))
            AppRun.idle()
            return shadowOf(page).nextStartedActivityForResult?.intent
        }
        shadowOf(app).grantPermissions(CAMERA)
        val camera = choose(true)!!
        // The photo's output URI is under the app's file provider, and RESULT_OK returns it to the
        // page.
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.teenpattipkgames.android.fileprovider", photo.authority)
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), got)

        shadowOf(app).denyPermissions(CAMERA)
        // With CAMERA denied, the capture path asks for the permission first.
        choose(true)   // the permission request
        val asked = shadowOf(page).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
        // -1 is PERMISSION_DENIED, which sends the chooser to the gallery.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        AppRun.idle()
        val gallery = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, gallery.action)
        // A cancelled pick hands null to the callback.
        shadowOf(page).receiveResult(gallery, Activity.RESULT_CANCELED, null)
        assertNull(got)
        // Without capture, the gallery opens directly with no permission request.
        assertEquals(Intent.ACTION_PICK, choose(false)!!.action)
    }
}
