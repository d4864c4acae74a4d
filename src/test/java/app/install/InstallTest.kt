package app.install

import android.app.Application
import android.content.*
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.util.Log
import org.cocos2dx.javascript.AppActivity
import app.core2.ConfigStore
import com.adjust.sdk.*
import com.appsflyer.AppsFlyerLib
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.tencent.bugly.crashreport.CrashReport
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers as RH
import report.AppReporter
import testing.AppRun
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/** Play Store stand-in: the package and its install-referrer service, answering [referrer]. */
private class PlayStore(app: Application) : IGetInstallReferrerService.Stub() {
    var referrer = "utm_source=ads"
    var asked = 0
    override fun c(request: Bundle?) = Bundle().apply { asked++; putString("install_referrer", referrer) }
    init {
        val cn = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = cn.packageName; versionCode = 80837300 })
        pm.addServiceIfNotPresent(cn)
        pm.addIntentFilterForService(cn, IntentFilter(action))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(action).setComponent(cn), cn, this)
        // With a Play Store AppsFlyer binds Play services' ad-id service, which is not here.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
    }
}

/** Install referrer, attribution, ad id and the SDKs started at launch. */
@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ConfigStore.getInstance(app)
    private val reporter = AdjustReporter::class.java

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun info() = AppRun.call("xlGetAppBasicInfo", "1").let { AppRun.reply("xlGetAppBasicInfo")!! }
    private fun attribution(name: String) = AdjustAttribution().apply { trackerName = name; network = name }
    private fun sdk() = RH.getField<ActivityHandler?>(Adjust.getDefaultInstance(), "activityHandler")
    /** Inits as the app does when not initialized (the start already did). */
    private fun startAdjust(): ActivityHandler {
        AppReporter.checkInitAdjustAnalytics(app)
        return sdk()!!
    }

    @Test
    fun firstStartAsksPlayStoreAndWaitsForAttributionNextStartRestores() {
        // Application.onCreate subscribed loadInstallData; its work waits on the paused main looper.
        assertEquals("", store.getString("INSTALL_REFERRER_STATUS"))
        val play = PlayStore(app)
        AppRun.start()
        assertEquals("utm_source=ads", store.getString("INSTALL_REFERRER"))
        assertFalse(store.getBoolean("IS_INSTALL_DATA_SUCCESS", false))   // attribution awaited
        AdjustReporter.storeAttribution(attribution("Organic"))
        idleFor(3000)   // TimedCallback's timeout: the SDK gives no attribution here
        assertTrue(store.getBoolean("IS_INSTALL_DATA_SUCCESS", false))
        val info = info()
        assertEquals("utm_source=ads", info.getString("install_referrer"))
        assertEquals("Organic", info.getJSONObject("adjust_install_data").getString("tracker_name"))

        // Next start: only the store is left; the Play Store and Adjust would now answer otherwise.
        InstallDataManager.setInstallReferrer(null)
        InstallDataManager.setInstallData(null)
        play.referrer = "utm_source=other"
        AdjustReporter.storeAttribution(attribution("Other"))
        InstallDataManager.loadInstallData(app)
        idleFor(3000)
        assertEquals(listOf(1, "utm_source=ads", "Organic"),
            listOf(play.asked, InstallDataManager.getInstallReferrer(), InstallDataManager.getInstallData()!!.getString("network")))
    }

    @Test
    fun startWithoutPlayStoreStoresClientStatusStartsBuglyAndAdIdFailsOffMainThread() {
        AppRun.start()
        idleFor(3000)
        assertEquals("NOT_SUPPORTED" to true, store.getString("INSTALL_REFERRER_STATUS") to store.getBoolean("IS_INSTALL_DATA_SUCCESS", false))
        assertEquals("YOUR_BUGLY_APP_ID" to "in_base", CrashReport.getAppID() to CrashReport.getAppChannel())
        val end = System.currentTimeMillis() + 5000
        while (ShadowLog.getLogsForTag(AdIdFetcher.TAG).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        // GooglePlayServicesNotAvailableException has no message; on the main thread the client
        // would have refused with "Calling this from your main thread can lead to deadlock".
        val log = ShadowLog.getLogsForTag(AdIdFetcher.TAG).single()
        assertEquals(Log.ERROR to "null", log.type to log.msg)
        val info = info()
        assertEquals("" to false, info.getString("install_referrer") to info.has("advertising_id"))
    }

    @Test
    fun adjustStartsWithTheConfiguredTokenAndItsAttributionEndsTheInstallDataWait() {
        AppRun.start()
        val sdk = sdk()!!   // started by the app's own start
        val config = sdk.adjustConfig
        assertEquals(listOf("YOUR_ADJ_KEY", "production", AdjustConfig.URL_STRATEGY_CHINA), listOf(config.appToken, config.environment, config.urlStrategy))
        AdjustReporter.onResume(app)
        assertTrue(sdk.internalState.isInForeground)
        AdjustReporter.onPause(app)
        assertTrue(sdk.internalState.isInBackground)
        // The SDK's delivery ends the start's install-data wait before its timeout.
        config.onAttributionChangedListener.onAttributionChanged(attribution("Facebook"))
        AppRun.idle()
        assertEquals("Facebook", JSONObject(store.getString("ADJUST_INSTALL_DATA")).getString("tracker_name"))
        assertEquals("Facebook", info().getJSONObject("adjust_install_data").getString("network"))
    }

    @Test
    fun appsFlyerIdInAppInfoAndConversionBranchesLog() {
        val game = AppRun.start() as AppActivity
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), info().getString("Appsflyer-Id"))
        val listener = game.createConversionListener()
        fun convert(vararg data: Pair<String, Any>): List<String> {
            ShadowLog.clear()
            val end = try { listener.onConversionDataSuccess(mapOf(*data)); listOf() } catch (e: NullPointerException) { listOf("NPE") }
            return ShadowLog.getLogsForTag("AF").map { it.msg } + end
        }
        assertEquals(listOf("Conversion attribute: af_status = Organic", "Conversion: This is an organic install."),
            convert("af_status" to "Organic"))
        assertEquals("Conversion: First Launch", convert("af_status" to "Non-organic", "is_first_launch" to true).last())
        assertEquals("Conversion: Not First Launch", convert("af_status" to "Non-organic", "is_first_launch" to "false").last())
        assertEquals(listOf("Conversion attribute: campaign = c1", "NPE"), convert("campaign" to "c1"))
    }

    @Test
    fun referrerHelperTellsTheLatestRequestOnceAnswersAStoredStatusAtOnceOrTimesOut() {
        val play = PlayStore(app)
        AppRun.idle()   // the app's own first request is answered
        store.putString("INSTALL_REFERRER_STATUS", null)
        val helper = InstallReferrerHelper()
        val told = ArrayList<String>()
        helper.fetchReferrer(app).subscribe { _ -> told += "first" }
        helper.fetchReferrer(app).subscribe { _ -> told += "second" }   // before the answer: replaces
        idleFor(3000)
        helper.fetchReferrer(app).subscribe { _ -> told += "stored" }   // answered from the store
        AppRun.idle()
        assertEquals(listOf("second", "stored") to 2, told to play.asked)
        // No stored status and a connection still in flight: only the timeout releases the request.
        store.putString("INSTALL_REFERRER_STATUS", null)
        RH.getField<AtomicBoolean>(helper, "isRequesting").set(true)
        helper.fetchReferrer(app).subscribe { _ -> told += "timeout" }
        idleFor(2999)
        assertEquals(2, told.size)
        idleFor(1)
        assertEquals(listOf("second", "stored", "timeout") to 2, told to play.asked)
    }

    @Test
    fun withoutTokenReporterIsNoOpAndTimedCallbackRunsTheNewestCallbackOnce() {
        RH.setStaticField(reporter, "initialized", false)   // undo the start's init
        AdjustReporter.init(app, true, "")
        AdjustReporter.whenAttributed {}
        assertEquals(listOf(false, "", "", null), listOf(AdjustReporter.isInitialized(), AdjustReporter.getAdid(),
            AdjustReporter.getGoogleAdId(), RH.getStaticField(reporter, "pendingCallback")))
        // Storing works all the same; a null attribution keeps what is there.
        AdjustReporter.storeAttribution(attribution("Google"))
        AdjustReporter.storeAttribution(null)
        assertEquals("Google", AdjustReporter.getAttributionParams(true)["network"])

        // Without a token only the timeout ends a TimedCallback.
        val ran = ArrayList<String>()
        val wait = TimedCallback()
        wait.start { ran += "a" }
        wait.start { ran += "b" }
        idleFor(2999)
        assertTrue(ran.isEmpty())
        idleFor(1)
        assertEquals(listOf("b"), ran)
        // With the SDK the wait is registered: an attribution after the timeout runs nothing again;
        // once attributed, a new wait ends at once.
        val listener = startAdjust().adjustConfig.onAttributionChangedListener
        wait.start { ran += "c" }
        idleFor(3000)
        listener.onAttributionChanged(attribution("Late"))
        assertEquals(listOf("b", "c"), ran)
        wait.start { ran += "d" }
        assertEquals(listOf("b", "c", "d"), ran)
    }
}
