package app.jsbridge

import android.app.Activity
import android.content.Intent
import android.webkit.WebSettings

/**
 * The web module ("dwebview") behind WebBrowserActivity: init stores the builder, and its parts
 * read the settings from [config] (RouteManager the browser class and result handler, WebFragment
 * the callbacks, schemes, base URL, title bar and debug flags).
 */
class WebSdk private constructor() {

    /**
     * Settings of the last init; null until init runs.
     */
    var config: WebSdkBuilder? = null
        private set

    fun isInitialized(): Boolean = config != null

    /**
     * A later init replaces the settings of an earlier one.
     */
    fun init(builder: WebSdkBuilder) {
        config = builder
    }

    /**
     * Settings of the web module; each setter returns the builder for chaining.
     */
    class WebSdkBuilder {
        /** Base that page URLs without a scheme are resolved against. */
        var baseUrl: String? = null
            private set

        /** Link schemes started in another app from a page, "tel" opening the dialer (lower case). */
        var allowedSchemes: Set<String> = emptySet()
            private set

        /** Payment and wallet schemes a page hands to their apps, reported through onPaymentResult. */
        var externalSchemes: Set<String> = emptySet()
            private set

        var activityClass: Class<out Activity>? = null
            private set

        /** Whether pages put their title into the host's title bar. */
        var showTitleBar: Boolean = false
            private set

        var callbacks: WebCallbacks? = null
            private set

        var activityResultHandler: ((Activity, Int, Int, Intent?) -> Unit)? = null
            private set

        /** SDK debug output: page console messages are logged. */
        var debug: Boolean = false
            private set

        fun baseUrl(url: String): WebSdkBuilder = apply { baseUrl = url }

        fun allowedSchemes(schemes: Array<String>): WebSdkBuilder = apply { allowedSchemes = schemes.map { it.lowercase() }.toSet() }

        fun externalSchemes(schemes: Array<String>): WebSdkBuilder = apply { externalSchemes = schemes.map { it.lowercase() }.toSet() }

        fun activityClass(cls: Class<out Activity>): WebSdkBuilder = apply { activityClass = cls }

        fun showTitleBar(show: Boolean): WebSdkBuilder = apply { showTitleBar = show }

        fun callbacks(callbacks: WebCallbacks): WebSdkBuilder = apply { this.callbacks = callbacks }

        fun activityResultHandler(handler: (Activity, Int, Int, Intent?) -> Unit): WebSdkBuilder =
            apply { activityResultHandler = handler }

        fun enableDebug(): WebSdkBuilder = apply { debug = true }
    }

    /**
     * The app's side of the web pages.
     */
    interface WebCallbacks {
        /** Adjusts the settings of each new page WebView (user agent and the like). */
        fun configureSettings(settings: WebSettings)

        /** Hosts whose pages may call the page bridge; null allows none. */
        fun getWhitelist(): List<String>?

        /** The URL actually loaded for a page asked to show initialUrl. */
        fun getCurrentUrl(initialUrl: String): String

        /** True opens a page's http(s) links in the system browser instead of the page WebView. */
        fun shouldHandleExternally(): Boolean

        /** Outcome of handing an external (payment) scheme link to its app; success false when no app took it. */
        fun onPaymentResult(activity: Activity?, url: String?, scheme: String?, success: Boolean)
    }

    companion object {
        private val instance = WebSdk()

        @JvmStatic
        fun get(): WebSdk = instance
    }
}
