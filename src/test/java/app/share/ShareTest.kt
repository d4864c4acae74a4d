/*
 * Tests the share and image-choosing bridge calls end to end under Robolectric. The game or a page
 * calls xlShare, jsShare or xlChooseImage. The test plays the other app by installing a package
 * with a matching intent filter and feeding results back through receiveResult, then reads the
 * reply from AppRun or from the page's last script. Image sharing downloads from a local
 * HttpServer. Choosing images needs a proxied WebView provider to parse the picker's result. Work
 * done off the main thread is awaited by polling.
 */
package app.share

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.*
import android.content.pm.*
import android.graphics.*
import android.net.Uri
import android.webkit.WebView
import app.core.*
import app.core2.UriNames
import app.jsbridge.WebJsbBridge
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import testing.AppRun
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress

/** Sharing to another app, the file provider and choosing images. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * A getter, so each use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val chat = "com.example.chat"

    /**
     * Makes a package resolvable for implicit intents: installs it, adds one activity and gives it
     * an intent filter. The filter has the default category, which implicit starts need, plus the
     * MIME type when one is given.
     */
    private fun install(pkg: String, action: String, type: String?) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); type?.let { addDataType(it) } })
    }

    /** Bounded poll for work done off the main thread, running what it posts meanwhile. */
    private fun <T> await(get: () -> T?): T {
        // Up to 500 tries 20 ms apart, about ten seconds in all. The first non-null value leaves
        // at once through a non-local return from the inline repeat.
        repeat(500) { AppRun.idle(); get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    private fun text(i: Intent) = i.getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun textShareAnswersWithTheShareAppsResult() {
        install(chat, Intent.ACTION_SEND, "text/plain")
        val game = AppRun.start()
        // The share text is the title and the URL joined by a newline, and it is sent only to the
        // named package.
        AppRun.call("xlShare", "1", """{"platform":"$chat","title":"Join","url":"https://j.example/r"}""")
        val sent = shadowOf(game).nextStartedActivityForResult
        assertEquals(listOf(256, Intent.ACTION_SEND, chat, "Join\nhttps://j.example/r"),
            listOf(sent.requestCode, sent.intent.action, sent.intent.`package`, text(sent.intent)))
        // A result under another request code is not ShareApi's to handle, so it returns false.
        assertEquals(false, ShareApi.onActivityResult(game, 260, RESULT_OK, null))
        // The result arrives twice, yet the single evaluated script shows that only one reply
        // reaches the engine.
        shadowOf(game).receiveResult(sent.intent, RESULT_OK, null)
        shadowOf(game).receiveResult(sent.intent, RESULT_OK, null)
        AppRun.idle()
        assertEquals(listOf("""window.NativeReflex.xlShare(1, {"code":0,"message":"ok","data":{"platform":"$chat","is_share_success":true}})"""),
            AppRun.evaluated())

        val page = WebView(game)
        // A call from a page's bridge answers on that page through onNativeCallback, not through
        // the engine.
        WebJsbBridge(page, game).callNativeMethod2("jsShare", "p1", """{"platform":"$chat","url":"u"}""")
        val again = shadowOf(game).nextStartedActivityForResult.intent
        assertEquals("u", text(again))
        shadowOf(game).receiveResult(again, RESULT_CANCELED, null)
        AppRun.idle()
        // A cancelled share answers with code -1 and the message error.
        assertEquals("""onNativeCallback("jsShare", "p1", "{\"code\":-1,\"message\":\"error\"}")""", shadowOf(page).lastEvaluatedJavascript)

        // Registering a handler for the chooser lets the platform "more" wrap the send intent in
        // the system chooser.
        install("android", Intent.ACTION_CHOOSER, null)
        AppRun.call("xlShare", "2", """{"platform":"more","title":"Join"}""")
        val chooser = shadowOf(game).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Join", text(chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!))
    }

    @Test
    fun missingAppOrActivityAnswersAsTheRulesSay() {
        AppRun.start()
        AppRun.call("xlShare", "1", """{"title":"Join","url":"u"}""")
        // Without a platform, the share falls back to a default app, and its absence is shown in a
        // toast.
        assertEquals("WhatsApp not install!", ShadowToast.getTextOfLatestToast())
        // A named package that is not installed gets the Other toast, starts nothing and replies
        // with code -1.
        AppRun.call("xlShare", "2", """{"platform":"com.facebook.lite","url":"u"}""")
        assertEquals("Other not install!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("""{"code":-1,"message":"error"}""", AppRun.reply("xlShare").toString())
        // With no current activity, the share fails with code -1 even for an installed app.
        AppLifecycleCallbacks.currentActivity = null
        AppRun.call("xlShare", "3", """{"platform":"$chat","url":"u"}""")
        assertEquals("""{"code":-1,"message":"error"}""", AppRun.reply("xlShare").toString())
    }

    @Test
    fun imageIsDownloadedAndSharedThroughTheFileProvider() {
        install(chat, Intent.ACTION_SEND, "image/*")
        // 3000 bytes that wrap around through every byte value, so the shared copy is compared
        // byte for byte.
        val bytes = ByteArray(3000) { it.toByte() }
        // Port 0 lets the system pick a free port, which is read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/x.jpg") { it.sendResponseHeaders(200, 3000); it.responseBody.use { o -> o.write(bytes) } }
        server.start()
        try {
            val game = AppRun.start()
            AppRun.call("xlShare", "1", """{"platform":"$chat","url":"u","image":"http://127.0.0.1:${server.address.port}/x.jpg"}""")
            // The download runs off the main thread, so the test polls until the share with
            // request code 256 is started.
            val sent = await { shadowOf(game).nextStartedActivityForResult?.takeIf { it.requestCode == 256 } }.intent
            assertEquals(listOf("u", "image/*", Intent.FLAG_GRANT_READ_URI_PERMISSION),
                listOf(text(sent), sent.type, sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
            val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The file reaches the other app through the FileProvider authority under the name
            // shared_image.jpg. The grant flag makes it readable there.
            assertEquals("content://com.teenpattipkgames.android.fileprovider/pictures/shared_image.jpg", uri.toString())
            assertEquals(bytes.toList(), app.contentResolver.openInputStream(uri)!!.readBytes().toList())
            // The server answers this unknown path with 404, so the download fails and the reply
            // carries code -1.
            AppRun.call("xlShare", "2", """{"platform":"$chat","url":"u","image":"http://127.0.0.1:${server.address.port}/none.jpg"}""")
            assertEquals(-1, await { AppRun.reply("xlShare") }.getInt("code"))
        } finally {
            server.stop(0)
        }
    }

    /** A phone's WebView provider parses the picker's result; Robolectric has none. */
    private fun webViewProvider(): Any {
        val cls = Class.forName("android.webkit.WebViewFactoryProvider")
        // The Statics proxy turns a RESULT_OK picker intent into an array that holds its data URI,
        // and any other result into null. The provider proxy hands out that Statics from
        // getStatics.
        val statics = Proxy.newProxyInstance(cls.classLoader, arrayOf(Class.forName("${cls.name}\$Statics"))) { _, m, a ->
            if (m.name == "parseFileChooserResult" && a[0] == RESULT_OK) (a[1] as Intent?)?.data?.let { arrayOf(it) } else null }
        return Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, m, _ -> if (m.name == "getStatics") statics else null }
    }

    /** NATIVE is the start command's drawing mode: its file descriptors need java.io opened (pom argLine). */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chosenImagesAreCompressedIntoTheCache() {
        val game = AppRun.start()
        AppRun.call("xlChooseImage", "1")
        // With no picker app installed, xlChooseImage answers at once with an empty list.
        assertEquals("""{"images":[]}""", AppRun.reply("xlChooseImage").toString())

        install("com.example.gallery", Intent.ACTION_PICK, "image/*")
        val src = File(app.filesDir, "photo.jpg")
        src.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        AppRun.call("xlChooseImage", "2")
        val pick = shadowOf(game).nextStartedActivityForResult
        assertEquals(listOf(260, Intent.ACTION_PICK), listOf(pick.requestCode, pick.intent.action))
        val factory = Class.forName("android.webkit.WebViewFactory")
        // The provider sits in WebViewFactory's static field, and finally clears it so later tests
        // do not inherit it.
        ReflectionHelpers.setStaticField(factory, "sProviderInstance", webViewProvider())
        val images = try {
            shadowOf(game).receiveResult(pick.intent, RESULT_OK, Intent().setData(Uri.fromFile(src)))
            await { AppRun.reply("xlChooseImage")?.getJSONArray("images")?.takeIf { it.length() > 0 } }
        } finally { ReflectionHelpers.setStaticField(factory, "sProviderInstance", null) }
        // The output lands in the external cache's ChooseFiles folder, named from
        // UriNames.toFileName of the source URI plus a fixed suffix.
        val out = File(app.externalCacheDir, "ChooseFiles/${UriNames.toFileName(Uri.fromFile(src).toString())}_2097152.jpg")
        assertEquals(out.path, images.getString(0))
        // The width of 40 pixels is unchanged, so this small file was not downsampled.
        assertEquals(40, BitmapFactory.decodeFile(out.path).width)

        AppRun.call("xlChooseImage", "3")
        // A cancelled pick also replies with an empty list.
        shadowOf(game).receiveResult(shadowOf(game).nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        AppRun.idle()
        assertEquals("""{"images":[]}""", AppRun.reply("xlChooseImage").toString())
    }

    @Test
    fun sampleSizeFollowsTheFileSize() {
        AppRun.start()
        val src = File(app.filesDir, "big.png")
        src.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val size = src.length().toInt()
        // A limit of zero returns the source file itself.
        assertEquals(src, FileChooser.compressImage(src, File(app.cacheDir, "out"), 0))
        // Pairs of size limit and expected sample size. The full size keeps sample 1, and one byte
        // under halves the width. An eighth of the size rounded up still gives 2, and one just
        // under an eighth gives 4. For a size of 100, the limits are 100, 99, 13 and 12, and the
        // widths are 64, 32, 32 and 16.
        for ((max, sample) in listOf(size to 1, size - 1 to 2, (size + 7) / 8 to 2, (size - 1) / 8 to 4)) {
            val out = FileChooser.compressImage(src, File(app.cacheDir, "out$max"), max)
            // The result is always written as JPEG, so .jpg is appended to the given file name.
            assertEquals(File(app.cacheDir, "out$max.jpg"), out)
            assertEquals("max $max", 64 / sample, BitmapFactory.decodeFile(out.path).width)
        }
    }
}
