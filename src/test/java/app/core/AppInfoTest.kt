/*
 * Tests what the app reports about itself. AppRun starts the game, calls bridge methods by name
 * and returns the reply each one sends back to the game script. Device values such as the Android
 * id and the hardware id file feed the basic-info reply. Language, login data and global config
 * are written through bridge calls and checked through ConfigStore, WebConfig, UserSession and
 * JsApiBasic.buildAppInfo. Some tests clear a cached value to show that the stored value is read
 * again, as a new process would.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import app.core2.ConfigStore
import app.core2.DeviceIdSolution
import app.core2.HashUtils
import app.core2.LanguageUtils
import app.jsbridge.JsApiBasic
import app.jsbridge.WebConfig
import app.login.UserSession
import codec.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.AppRun
import java.io.File

/** The app info, from the app's own start through the engine's bridge calls. */
@RunWith(RobolectricTestRunner::class)
class AppInfoTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun appBasicInfoReachesTheEngineWithDeviceValues() {
        // Set before the start so the app reads this id; the reply's Device-Id-Hubble is its hash.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        AppRun.start()
        AppRun.call("xlGetAppBasicInfo", "1")
        val info = AppRun.reply("xlGetAppBasicInfo")!!
        // The id "1" appears as a bare number in the reply script.
        assertTrue(AppRun.evaluated().last().startsWith("window.NativeReflex.xlGetAppBasicInfo(1, {"))
        assertEquals("10086", info.getString("Product-Id"))
        assertEquals("2001", info.getString("Account-Id"))
        val hwId = info.getString("Device-Id")
        assertTrue(hwId.startsWith("HW_"))
        assertEquals(hwId, info.getString("Device-Id-TP"))
        // The hardware id is also written to a file, and the file holds the same value.
        assertEquals(hwId, FileUtils.readFile(File(DeviceIdSolution.getHwFilePath()), "UTF-8"))
        assertEquals(HashUtils.hash("a1b2c3"), info.getString("Device-Id-Hubble"))
        assertEquals("in_base", info.getString("Channel"))
        assertEquals("", info.getString("invite_code"))
        assertEquals("Card Room", info.getString("app_name"))
        assertEquals(4580000, info.getInt("Version-Code"))
        // These vary with the device, so only their presence is checked.
        for (key in listOf("rom", "residual_rom", "sd_memory_space", "ram", "residual_ram", "width", "height",
                "language", "region_time_zone_id", "region_locale_country", "Client-Ip", "mac", "imei", "IMEI")) {
            assertTrue(key, info.has(key))
        }
        // READ_PHONE_STATE is not granted here: the refused imei is empty, not a crash.
        assertEquals("", info.getString("imei"))
    }

    @Test
    fun languageIsStoredAndReportedAgainAfterARestart() {
        AppRun.start()
        assertEquals("en", LanguageUtils.getAppLanguage())
        AppRun.call("xlChangeAppLanguage", "2", """{"language":"hi"}""")
        LanguageUtils.cachedLanguage = ""   // a fresh process has only the stored value
        AppRun.call("xlGetAppBasicInfo", "3")
        assertEquals("hi", AppRun.reply("xlGetAppBasicInfo")!!.getString("Device-Language"))
        // Both the reply's Device-Language and buildAppInfo's language come from the stored
        // choice, not the cleared cache.
        assertEquals("hi", JsApiBasic.buildAppInfo().getString("language"))
    }

    @Test
    fun authInfoAndApiBaseUrlAndClipboard() {
        AppRun.start()
        // user_id is given as a number and read back with getLong.
        AppRun.call("xlSetAuthClientInfo", "4", """{"token":"t0k","signature_key":"sk","user_id":77}""")
        val appInfo = JsApiBasic.buildAppInfo()
        assertEquals("t0k", appInfo.getString("login_token"))
        assertEquals("sk", appInfo.getString("signature_key"))
        assertEquals(77, appInfo.getLong("userId"))
        assertEquals("t0k", UserSession.getToken())

        AppRun.call("xlGetProductApiBaseUrlOfTP", "5")
        assertEquals("https://api.cardroom.example", AppRun.reply("xlGetProductApiBaseUrlOfTP")!!.getString("ret"))

        AppRun.call("xlGetClipboardText", "6")
        // An empty clipboard gives ret as "", not a missing key.
        assertEquals("", AppRun.reply("xlGetClipboardText")!!.getString("ret"))
        AppRun.call("xlCopyToClipboard", "7", """{"text":"room 42","label":"code"}""")
        AppRun.call("xlGetClipboardText", "8")
        assertEquals("room 42", AppRun.reply("xlGetClipboardText")!!.getString("ret"))
    }

    @Test
    fun globalConfigIsSavedMergedAndLoadedByANewProcess() {
        AppRun.start()
        AppRun.call("xlSetGlobalConfig", "9",
            """{"web_url":{"js_api_white_hosts":["https://a.example",""],"web_schemes":["upi"],"web_url_india_login":"https://l.example"}}""")
        val store = ConfigStore.getInstance(app)
        // The empty host in the list is not kept; the stored set holds the given host and
        // WebConfig.defaultHost.
        assertEquals(setOf("https://a.example", WebConfig.defaultHost), store.getStringSet("js_api_white_hosts", null))
        assertEquals(setOf("upi"), store.getStringSet("web_schemes", null))
        assertEquals("https://l.example", WebConfig.getConfigString("web_url_india_login"))
        // A key absent from the config gives the caller's default.
        assertEquals("d", WebConfig.getConfigString("missing", "d"))
    }

    @Test
    fun noNetworkToastOnResumeOnlyWithoutNetwork() {
        val game = AppRun.start()
        // The first start has a network, so no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast())
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        // A second activity of the game's class, started with no active network, shows the toast.
        Robolectric.buildActivity(game.javaClass).setup()
        assertEquals(app.getString(com.teenpattipkgames.android.R.string.no_network_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storeDefaultsAndTheHwPrefixRule() {
        AppRun.start()
        val store = ConfigStore.getInstance(app)
        // Without a default, getString gives ""; with a null default, it gives null.
        assertEquals("", store.getString("none"))
        assertNull(store.getString("none", null))
        assertFalse(store.getBoolean("none", false))
        val path = DeviceIdSolution.getHwFilePath()
        FileUtils.writeFile(path, "HW_kept", false)
        // A file value that starts with HW_ is kept as it is.
        assertEquals("HW_kept", DeviceIdSolution.readOrCreateHwId())
        FileUtils.writeFile(path, "xHW_other", false)
        // "xHW_other" contains HW_ but does not start with it, so a new HW_ id is made and written
        // back to the file.
        val replaced = DeviceIdSolution.readOrCreateHwId()
        assertTrue(replaced.startsWith("HW_"))
        assertEquals(replaced, FileUtils.readFile(File(path), "UTF-8"))
    }
}
