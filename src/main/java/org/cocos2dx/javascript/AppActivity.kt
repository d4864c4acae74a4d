/*
 * Game activity on top of the Cocos2d-x engine activity. onCreate attaches the app initiator and
 * points JsBridge at this activity before the engine's own onCreate runs, then starts AppsFlyer;
 * onDestroy clears that bridge reference. Each resume warns when there is no network, initializes
 * Adjust analytics when needed and tells AdjustReporter; each pause tells it too. Activity results
 * go to every registered module, and AppsFlyer conversion callbacks only log.
 */
package org.cocos2dx.javascript

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import app.core.AppInitiator
import app.core.ModuleRegistry
import app.install.AdjustReporter
import app.jsbridge.JsBridge
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.teenpattipkgames.android.R
import codec.Logger
import androidx.annotation.Nullable
import org.cocos2dx.lib.Cocos2dxActivity
import report.AppReporter
import app.core2.NetworkInfo
import app.ui.ToastUtil

/**
 * The game activity that SplashLauncher and the /main routes open.
 */
class AppActivity : Cocos2dxActivity() {
    private var resumed = false

    @Nullable
    private var networkReceiver: BroadcastReceiver? = null

    private fun checkNetwork() {
        // Checked on every resume, so the toast reappears each time the activity returns without a
        // network.
        if (NetworkInfo.isNetworkAvailable(this)) return
        ToastUtil.showToast(this, R.string.no_network_toast)
    }

    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        @Nullable data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every module gets every result; the request code is not filtered here, so each module
        // must ignore codes it did not issue.
        ModuleRegistry.onActivityResultAll(this, requestCode, resultCode, data)
    }

    public override fun onCreate(@Nullable savedInstanceState: Bundle?) {
        AppInitiator.attach(this)
        // Set before super.onCreate, so the bridge already has the activity while the engine
        // starts.
        JsBridge.activity = this
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Enables keeping the screen awake
        setKeepScreenOn(true)

        val manager = AppsFlyerLib.getInstance()
        manager.init(
            "YOUR_APPSFLYER_DEV_KEY",
            createConversionListener(),
            applicationContext
        )
        // start must follow init, which registered the conversion listener.
        manager.start(this)
    }

    public override fun onDestroy() {
        // Cleared before the engine tears down.
        JsBridge.activity = null
        super.onDestroy()
    }

    public override fun onPause() {
        resumed = false
        super.onPause()
        AdjustReporter.onPause(this)
    }

    public override fun onResume() {
        resumed = true
        super.onResume()
        checkNetwork()
        // Runs on each resume but only initializes when the reporter is not yet initialized.
        AppReporter.checkInitAdjustAnalytics(application)
        AdjustReporter.onResume(this)
    }

    public fun createConversionListener(): AppsFlyerConversionListener {
        return object : AppsFlyerConversionListener {
            override fun onAppOpenAttribution(attributionData: Map<String, String>) {
                Logger.log("AF", "onAppOpenAttribution: This is fake call.")
            }

            override fun onAttributionFailure(errorMessage: String) {
                Logger.log("AF", "error onAttributionFailure : $errorMessage")
            }

            override fun onConversionDataFail(errorMessage: String) {
                Logger.log("AF", "error getting conversion data: $errorMessage")
            }

            override fun onConversionDataSuccess(conversionDataMap: Map<String, Any>) {
                // Every attribute is logged before any branch, so even a map that then throws has
                // its keys in the log.
                for (attrName in conversionDataMap.keys) Logger.log(
                    "AF",
                    "Conversion attribute: $attrName = " + conversionDataMap[attrName]
                )

                // A map without af_status throws NullPointerException here, as a campaign-only map
                // does.
                val status = (conversionDataMap["af_status"])!!
                if (status.toString() == "Non-organic") {
                    // Compared through toString, so both the Boolean true and the string "true"
                    // count as a first launch.
                    val dlObj = (conversionDataMap["is_first_launch"])!!
                    if (dlObj.toString() == "true") {
                        Logger.log("AF", "Conversion: First Launch")
                    } else {
                        Logger.log("AF", "Conversion: Not First Launch")
                    }
                } else {
                    Logger.log("AF", "Conversion: This is an organic install.")

                }
            }
        }
    }

    companion object {
        const val TAG = "AppActivity"
    }
}
