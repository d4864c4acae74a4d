package jsbridge

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import app.jsbridge.FileChooser
import app.jsbridge.JsBridgeNames
import app.jsbridge.ResultCallback
import app.jsbridge.WebJsbBridge
import app.jsbridge.WebSdk
import codec.Logger
import com.teenpattipkgames.android.R
import org.json.JSONObject
import java.net.URL

/**
 * The page of WebBrowserActivity: one WebView set up from the WebSdk settings. Its arguments are
 * the browser intent's extras ("title", "url", "showProgressBar"). The page bridge is attached
 * only while the page being loaded has a whitelisted host.
 */
class WebFragment : Fragment() {
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    private var bridge: WebJsbBridge? = null
    private var fileChooser: FileChooser? = null
    private var title: String? = null
    private var showProgressBar = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.tp_fragment_web, container, false)
        val web = root.findViewById<View>(R.id.webView) as WebView
        progressBar = root.findViewById(R.id.progress_bar)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        WebSdk.get().config?.callbacks?.configureSettings(web.settings)
        bridge = WebJsbBridge(web, requireActivity())
        web.webViewClient = PageClient()
        web.webChromeClient = PageChromeClient()
        webView = web
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pages get no right-hand buttons in the host's bar.
        (activity as? TitleBarCallback)?.hideRightButtons()
        val args = arguments
        showContent(args?.getString("title"), args?.getString("url"), args?.getBoolean("showProgressBar", true) ?: true)
    }

    /**
     * Shows a new title and page (the browser's onNewIntent); also kept in the arguments.
     */
    fun updateContent(title: String?, url: String?, showProgressBar: Boolean) {
        arguments?.apply {
            putString("title", title)
            putString("url", url)
            putBoolean("showProgressBar", showProgressBar)
        }
        showContent(title, url, showProgressBar)
    }

    /**
     * Back goes to a page that registered "onBackPressed" first (the activity closes when it
     * answers ret false), then to the WebView history. False lets the activity close.
     */
    fun handleBackPressed(): Boolean {
        val pageBridge = bridge ?: return false
        if (pageBridge.hasRegBackPressed()) {
            pageBridge.onBackPressed(object : ResultCallback {
                override fun onResult(returnData: JSONObject) {
                    if (!returnData.optBoolean("ret", false)) {
                        activity?.finish()
                    }
                }
            })
            return true
        }
        val web = webView ?: return false
        if (web.canGoBack()) {
            web.goBack()
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        bridge?.notifyVisibleChange(true)
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
        bridge?.notifyVisibleChange(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webView?.destroy()
        webView = null
        progressBar = null
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fileChooser?.onActivityResult(requestCode, resultCode, data)
    }

    private fun showContent(title: String?, url: String?, showProgressBar: Boolean) {
        this.title = title
        this.showProgressBar = showProgressBar
        if (!title.isNullOrEmpty()) {
            showTitle(title)
        }
        if (!url.isNullOrEmpty()) {
            loadPage(url)
        }
    }

    private fun showTitle(text: String) {
        if (WebSdk.get().config?.showTitleBar == true) {
            (activity as? TitleBarCallback)?.setTitle(text)
        }
    }

    private fun loadPage(url: String) {
        val web = webView ?: return
        val config = WebSdk.get().config
        val absolute = resolveUrl(url, config?.baseUrl)
        val target = config?.callbacks?.getCurrentUrl(absolute) ?: absolute
        applyBridge(target)
        web.loadUrl(target)
    }

    /**
     * Attaches the page bridge for a whitelisted page and detaches it otherwise. Called before a
     * navigation, since the WebView applies the change from the next page load on.
     */
    private fun applyBridge(url: String?) {
        val web = webView ?: return
        val pageBridge = bridge ?: return
        if (isAllowedHost(url, WebSdk.get().config?.callbacks?.getWhitelist())) {
            web.addJavascriptInterface(pageBridge, JsBridgeNames.bridgeName)
        } else {
            web.removeJavascriptInterface(JsBridgeNames.bridgeName)
        }
    }

    /**
     * True when the link is handled here instead of being loaded by the WebView: external
     * (payment) schemes go to their app and are reported through onPaymentResult, allowed schemes
     * ("tel" to the dialer) go to the system, and http(s) goes to the system browser only when
     * shouldHandleExternally says so.
     */
    private fun handleUrl(url: String, isForMainFrame: Boolean): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return false
        val config = WebSdk.get().config
        return when {
            config?.externalSchemes?.contains(scheme) == true -> {
                val success = startIntent(Intent(Intent.ACTION_VIEW, uri))
                config?.callbacks?.onPaymentResult(activity, url, scheme, success)
                true
            }
            config?.allowedSchemes?.contains(scheme) == true -> {
                startIntent(Intent(if (scheme == "tel") Intent.ACTION_DIAL else Intent.ACTION_VIEW, uri))
                true
            }
            (scheme == "http" || scheme == "https") && config?.callbacks?.shouldHandleExternally() == true -> {
                startIntent(Intent(Intent.ACTION_VIEW, uri))
                true
            }
            else -> {
                if (isForMainFrame) {
                    applyBridge(url)
                }
                false
            }
        }
    }

    private fun startIntent(intent: Intent): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Logger.log(TAG, "no app for ${intent.data}")
            false
        }
    }

    private inner class PageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url ?: return false
            return handleUrl(url.toString(), request.isForMainFrame)
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return url != null && handleUrl(url, true)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Navigations that skip shouldOverrideUrlLoading (history, redirects) still get the
            // bridge matched to their host from the next load on.
            applyBridge(url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressBar?.visibility = View.GONE
        }
    }

    private inner class PageChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            val bar = progressBar ?: return
            bar.progress = newProgress
            bar.visibility = if (showProgressBar && newProgress < 100) View.VISIBLE else View.GONE
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // The page's own title is shown only when the opener gave none.
            if (this@WebFragment.title.isNullOrEmpty() && !title.isNullOrEmpty()) {
                showTitle(title)
            }
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            val chooser = FileChooser(filePathCallback, fileChooserParams)
            fileChooser = chooser
            chooser.openChooser(this@WebFragment)
            return true
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            if (consoleMessage != null && WebSdk.get().config?.debug == true) {
                Log.d(TAG, "${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})")
            }
            return super.onConsoleMessage(consoleMessage)
        }
    }

    companion object {
        const val TAG = "WebFragment"

        @JvmStatic
        fun newInstance(args: Bundle?): WebFragment {
            val fragment = WebFragment()
            fragment.arguments = args ?: Bundle()
            return fragment
        }

        /**
         * A host matches a whitelist entry equal to it; an entry may be a full origin
         * ("http://host"), and one starting with "." also matches its subdomains.
         */
        @JvmStatic
        fun isAllowedHost(url: String?, whitelist: List<String>?): Boolean {
            val host = url?.let { Uri.parse(it).host } ?: return false
            return whitelist.orEmpty().any { entry ->
                val allowed = if (entry.contains("://")) Uri.parse(entry).host.orEmpty() else entry
                when {
                    allowed.startsWith(".") -> host.endsWith(allowed, true) || host.equals(allowed.substring(1), true)
                    else -> allowed.isNotEmpty() && host.equals(allowed, true)
                }
            }
        }

        /**
         * A URL without a scheme is taken relative to the SDK's base URL.
         */
        @JvmStatic
        fun resolveUrl(url: String, baseUrl: String?): String {
            if (baseUrl.isNullOrEmpty() || Uri.parse(url).scheme != null) return url
            return URL(URL(baseUrl), url).toString()
        }
    }
}
