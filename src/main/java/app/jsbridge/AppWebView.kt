/*
 * Configures the shared WebSdk and routes requests to open web pages to a browser activity, a
 * dialog fragment or WebViewHub. initialize builds a WebSdkBuilder with the base URL, a merged set
 * of external schemes, the callbacks and a result handler. It then registers handleWebAction with
 * WebActionRouter, so actions raised by other web views return here. openUrl,
 * openUrlWithStatusStyle and openPage form a chain that ends in WebBrowserActivity.launch, while
 * openWebUrlOnUiThread and showWebDialog show the dialog variant.
 */
package app.jsbridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebSettings
import androidx.fragment.app.FragmentActivity
import app.core.ModuleRegistry
import codec.Logger
import com.pu.teenpatti.cup.android.activity.WebBrowserActivity
import com.pu.teenpatti.cup.android.webview.WebActionRouter
import com.pu.teenpatti.cup.android.webview.WebViewDialogFragment
import com.pu.teenpatti.cup.android.webview.WebViewHub
import config.AppBuildConfig

object AppWebView {

    private const val TAG = "AppWebView"
    /**
     * Set at the start of initialize and changeable through setInitialized; initOnce checks it
     * together with WebSdk's own flag.
     */
    private var initialized = false

    private val webDomains = arrayOf(".portal.example")

    private val baseUrl = "https://portal.example"

    fun initOnce() {
        // Later calls run initialize again only when WebSdk reports it is not initialized;
        // otherwise repeated calls do nothing.
        if (!initialized) {
            initialize()
            return
        }
        if (!WebSdk.get().isInitialized()) {
            initialize()
        }
    }

    fun initialize() {
        // The flag is set before setup runs, so if a later step throws, only the WebSdk check in
        // initOnce can start another attempt.
        initialized = true

        val allowedSchemes = mutableSetOf<String>()
        allowedSchemes.addAll(
            arrayOf(
                // 支付宝 Scheme
                "alipays",
                // 微信 Scheme
                "weixin",
                "phonepe",
                "paytmmp",
                "gpay"
            )
        )

        // 添加业务配置的 schemes
        val additionalSchemes = WebConfig.getAllowedSchemes().map { it }.toSet()
        // Using a set drops schemes that appear in both lists.
        allowedSchemes.addAll(additionalSchemes)
        // tel is passed through allowedSchemes, separately from the merged set passed to
        // externalSchemes.
        val config = WebSdk.WebSdkBuilder()
            .baseUrl(baseUrl)
            .allowedSchemes(arrayOf("tel"))
            .externalSchemes(allowedSchemes.toTypedArray())
            .activityClass(WebBrowserActivity::class.java)
            .showTitleBar(true)
            .callbacks(WebViewCallbacks())
            .activityResultHandler { activity, requestCode, resultCode, data ->
                onActivityResult(activity, requestCode, resultCode, data)
            }
            .apply {
                // Debug mode and WebView remote debugging are turned on only in DEV builds.
                if (AppBuildConfig.DEV) {
                    enableDebug()
                }
            }

        WebSdk.get().init(config)

        if (AppBuildConfig.DEV) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true)
        }

        
        // Register WebActionRouter callback to bridge with dwebview
        WebActionRouter.getInstance()
            .register { context, action, params ->
                handleWebAction(context, action, params)
            }
    }
    
    /**
     * Handle web actions routed from dwebview module.
     */
    private fun handleWebAction(
        context: Context,
        action: Int,
        params: WebParams
    ): Boolean {
        return when (action) {
            // With an Activity the page opens as a dialog on the UI thread; any other Context
            // falls back to the full-screen browser.
            2 -> {
                // Activity 中以弹窗形式打开
                if (context is Activity) {
                    openWebUrlOnUiThread(context, params.getUrl(), params.getJsonParams())
                } else {
                    openUrl(context, params.getUrl())
                }
                true
            }
            1 -> {
                openUrl(context, params.getUrl())
                true
            }
            3 -> {
                // 使用 WebViewHub 打开链接
                WebViewHub.openUrl(context, params.getUrl())
                true
            }
            else -> {
                // Unrecognised action codes also open the full-screen browser, and every branch
                // reports the action as handled.
                openUrl(context, params.getUrl())
                true
            }
        }
    }

    class WebViewCallbacks : WebSdk.WebCallbacks {
        override fun configureSettings(settings: WebSettings) {
            val currentUA = settings.userAgentString
            // The Version/4.0 token is removed from the platform string, then WebViewHelper
            // appends the dwebview agent after a space.
            val newUA = buildUserAgent(currentUA.replace("Version/4.0", ""))
            settings.userAgentString = newUA
        }

        override fun getWhitelist(): List<String>? {
            // Passing the hosts through a set removes duplicates from WebConfig before the list is
            // returned.
            val whitelist = mutableSetOf<String>()
            whitelist.addAll(WebConfig.getAllowedHosts())
            return whitelist.toList()
        }

        override fun getCurrentUrl(initialUrl: String): String {
            Logger.log(TAG, "getCurrentUrl: $initialUrl")
            return initialUrl
        }

        override fun shouldHandleExternally(): Boolean {
            return false
        }

        override fun onPaymentResult(activity: Activity?, url: String?, scheme: String?, success: Boolean) {
            // Only failed results are logged, and the log records only the scheme.
            if (!success) {
                Logger.log(TAG, scheme)
            }
        }
    }

    fun getWebDomains(): Array<String> {
        return webDomains
    }

    fun getBaseUrl(): String {
        return baseUrl
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    fun buildUserAgent(baseUserAgent: String): String {
        return WebViewHelper.appendUserAgent(baseUserAgent)
    }

    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // The !! means a null activity passed in by WebSdk throws here instead of reaching
        // ModuleRegistry.
        ModuleRegistry.onActivityResultPrimary(activity!!, requestCode, resultCode, data)
    }

    fun showWebDialog(activity: Activity, url: String, jsonArgument: String?) {
        // The cast throws ClassCastException for an Activity that is not a FragmentActivity.
        val fragmentActivity = activity as FragmentActivity
        WebViewDialogFragment.showDialog(fragmentActivity, url, jsonArgument)
    }

    /**
     * 在Activity的主线程中打开WebView
     * 自动判断运行线程，如果不是主线程则自动切换到主线程执行
     */
    fun openWebUrlOnUiThread(activity: Activity, url: String, jsonArgument: String? = null) {
        activity.runOnUiThread {
            showWebDialog(activity, url, jsonArgument)
        }
    }

    fun openUrl(context: Context, url: String) {
        // Defaults are status bar mode 0, not immersive, and a dark status bar.
        openUrlWithStatusStyle(context, url, 0, false, true)
    }

    fun openUrlWithStatusStyle(context: Context, url: String, statusBarMode: Int, isImmersive: Boolean, statusIsDarkMode: Boolean) {
        val extras = Bundle()
        // The status-bar darkness reaches WebBrowserActivity as the dark_mode extra.
        extras.putBoolean("dark_mode", statusIsDarkMode)
        openPage(
            context = context,
            title = null,
            url = url,
            showProgressBar = true,
            statusBarMode = statusBarMode,
            immersive = isImmersive,
            showMenu = false,
            extras = extras
        )
    }

    fun openPage(context: Context, title: String?, url: String, showProgressBar: Boolean, statusBarMode: Int, immersive: Boolean, showMenu: Boolean, extras: Bundle?) {
        Logger.log(TAG, "open url ${url}")
        WebBrowserActivity.launch(
            context,
            title,
            url,
            showProgressBar,
            statusBarMode,
            immersive,
            showMenu,
            extras
        )
    }

}
