/*
 * Drives the web login end to end under Robolectric. The game calls xlLogin through AppRun, and
 * the test follows the WebLoginActivity it starts. It then acts on that page through the JsBridge
 * interface registered on its WebView, hands the page's result back to the game and reads the
 * xlLogin reply. The helpers login, page and answer must run in that order, because answer reads
 * the result code and intent that the page has set. The tests cover a successful login, failures
 * from back, a load error and a missing token, and where the login URL comes from.
 */
package app.login

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import app.jsbridge.*
import com.pu.teenpatti.cup.android.activity.WebLoginActivity
import config.AppConfig
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import testing.AppRun
import java.lang.reflect.Proxy

/** The web login from the game's xlLogin to the engine's reply. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Suffix that every expected login URL carries: it is joined with '?' when the base URL has no
     * query, and with '&' after an existing query, as the WebConfig case shows.
     */
    private val query = "onlygoogle=1&autoclick=google&hidecontent=0"

    /** The game asks for a login; the page it starts for result is created and resumed. */
    private fun login(game: Activity, id: String): WebLoginActivity {
        AppRun.call("xlLogin", id, """{"login_type":"google"}""")
        // The game activity must have asked for the page with this request code before follow()
        // launches it.
        assertEquals(19527, shadowOf(game).peekNextStartedActivityForResult().requestCode)
        AppRun.follow()
        return AppRun.started.last() as WebLoginActivity
    }

    private fun page(login: WebLoginActivity) =
        shadowOf(login.webView.webView).getJavascriptInterface("JsBridge") as WebJsbBridge

    /** Hands the finished page's result back to the game, as the system does; returns the reply. */
    private fun answer(game: Activity, login: WebLoginActivity): JSONObject {
        // Uses the login activity's own intent as the request, together with whatever result code
        // and data the page set.
        shadowOf(game).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        // Runs posted work so the reply is recorded before reply() reads it; the !! fails the test
        // when no reply came.
        AppRun.idle()
        return AppRun.reply("xlLogin")!!
    }

    @Test
    fun pageLoginReachesTheGame() {
        // An empty WebConfig gives no web_url override, so the page URL asserted below comes from
        // AppConfig.
        WebConfig.updateConfig(JSONObject())
        val game = AppRun.start()
        AppRun.call("xlLogin", "1", """{"login_type":"facebook"}""")
        // A facebook login type starts no activity, so no page is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        val login = login(game, "2")
        val url = "https://h5.cardroom.example/pages/login/index.html?$query"
        // The intent carries the URL and the landscape flag, and the WebView has already loaded
        // that same URL.
        assertEquals(listOf(url, true, url), listOf(login.intent.getStringExtra("url"),
            login.intent.getBooleanExtra("is_landscape", false), shadowOf(login.webView.webView).lastLoadedUrl))

        // The page reports a third-party login, and the reply maps token, uid and nickname to
        // token, user_id and nickname, with code 0 and category vb-google.
        page(login).callNativeMethod2("xlThirdLogin", "9", """{"userinfo":{"token":"tk","uid":42,"nickname":"Ravi"}}""")
        val reply = answer(game, login)
        assertEquals(listOf(0, "vb-google", 42L, "tk", "Ravi"), listOf(reply.getInt("code"), reply.getString("category"),
            reply.getLong("user_id"), reply.getString("token"), reply.getString("nickname")))
        // Exactly one script reached the engine: the callback for request id 2 given to login().
        // The facebook request 1 produced none.
        assertEquals(true, AppRun.evaluated().single().startsWith("window.NativeReflex.xlLogin(2, {"))
    }

    @Test
    fun backLoadErrorAndMissingTokenAreFailures() {
        val game = AppRun.start()
        var login = login(game, "3")
        // Malformed JSON from the page is ignored, and the page stays open.
        page(login).callNativeMethod2("xlThirdLogin", "1", "{bad")
        assertEquals(false, login.isFinishing)
        login.onBackPressed()
        assertEquals(4, answer(game, login).getInt("code"))

        login = login(game, "4")
        for (mainFrame in listOf(false, true)) {   // an icon that fails to load leaves the page open
            // The WebResourceRequest proxy returns the page URL from getUrl, and mainFrame from
            // any other call, which covers isForMainFrame.
            val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
                if (m.name == "getUrl") Uri.parse(login.url) else mainFrame } as WebResourceRequest
            val error = object : WebResourceError() { override fun getErrorCode() = ERROR_HOST_LOOKUP; override fun getDescription() = "" }
            shadowOf(login.webView.webView).webViewClient.onReceivedError(login.webView.webView, request, error)
            // Only the main-frame error finishes the page; the subresource error in the first pass
            // leaves it running.
            assertEquals(mainFrame, login.isFinishing)
        }
        assertEquals(1, answer(game, login).getInt("code"))

        // A userinfo without a token, and a message without userinfo, both finish the page with
        // RESULT_OK, yet the reply carries code 1.
        for ((id, msg) in listOf("5" to """{"userinfo":{"uid":7}}""", "6" to "{}")) {
            login = login(game, id)
            page(login).callNativeMethod2("xlThirdLogin", "1", msg)
            assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
            assertEquals(1, answer(game, login).getInt("code"))
        }
        // Each of the four logins in this test sent one script; the ignored bad JSON sent none.
        assertEquals(4, AppRun.evaluated().size)
    }

    @Test
    fun urlComesFromWebConfigThenAppConfigThenTheFixedPage() {
        AppRun.start()
        WebConfig.updateConfig(JSONObject("""{"web_url":{"web_url_india_login":"https://l.example/in?a=1"}}"""))
        // A WebConfig URL wins and keeps its own query, so the suffix follows '&'.
        assertEquals("https://l.example/in?a=1&$query", GoogleLoginImpl.getUrl())
        WebConfig.updateConfig(JSONObject())   // AppConfig's URL: see the round trip
        // AppConfig is a process singleton read from the assets: take the key out and put it back.
        val values = ReflectionHelpers.getField<JSONObject>(AppConfig.getInstance(), "values")
        // remove returns the value so that finally can put it back even when the assertion fails.
        val kept = values.remove(GoogleLoginImpl.URL_CONFIG_KEY)
        try {
            // With neither config source present, getUrl falls back to the fixed page.
            assertEquals("https://m-web.site.example/pages/login-v2/index/index.html?$query", GoogleLoginImpl.getUrl())
        } finally {
            values.put(GoogleLoginImpl.URL_CONFIG_KEY, kept)
        }
    }
}
