/*
 * Shows a web page in a frameless, cancelable, full-screen dialog. newInstance stores the URL and
 * optional extra data in the arguments, and onCreate reads the URL back. onCreateView inflates the
 * layout, and setupWebView configures the WebView, attaches a WebJsbBridge as JsBridge and loads
 * the URL; onViewCreated then sizes the container to the screen. loadCallback can be told a load
 * finished more than once: on page finish, on reaching full progress, and on a main-frame error,
 * which also dismisses the dialog. onResume and onPause report visibility to the bridge.
 */
package com.pu.teenpatti.cup.android.webview

import android.graphics.Color
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.core2.ScreenSize
import app.dialog.BaseDialogFragment
import app.jsbridge.VisibilityObserver
import app.jsbridge.WebJsbBridge
import app.jsbridge.WebViewHelper
import codec.Logger
import com.teenpattipkgames.android.R

class WebViewDialogFragment : BaseDialogFragment() {
    /**
     * One callback for the end of a load, reached both after success and after a main-frame
     * failure.
     */
    interface LoadListener {
        fun onLoadFinished()
    }

    /**
     * set browser load callback webview.
     */
    var loadCallback: LoadListener? = null
    /**
     * Read from ARG_URL in onCreate; while it is null, setupWebView loads nothing.
     */
    private var url: String? = null
    /**
     * Assigned only in setupWebView, so it stays null until the view is created, which is why the
     * lifecycle hooks check it.
     */
    private var jsBridge: VisibilityObserver? = null
    fun setupWebView(rootView: View) {
        val webview = rootView.findViewById<View>(R.id.webView) as WebView
        // A transparent colour plus zero background alpha lets whatever lies behind the dialog
        // show through the page area.
        webview.setBackgroundColor(Color.TRANSPARENT)
        webview.background.alpha = 0
        val webSetting = webview.settings
        // JavaScript and DOM storage are on for the page and the bridge; script-opened windows,
        // multiple windows, file access and zoom are off.
        webSetting.domStorageEnabled = true
        webSetting.javaScriptEnabled = true
        webSetting.javaScriptCanOpenWindowsAutomatically = false
        webSetting.allowFileAccess = false
        webSetting.setSupportZoom(false)
        webSetting.builtInZoomControls = false
        webSetting.useWideViewPort = true
        webSetting.setSupportMultipleWindows(false)
        webSetting.userAgentString = WebViewHelper.appendUserAgent(webSetting.userAgentString)
        jsBridge = WebJsbBridge(webview, this)
        // Page scripts reach the bridge object under the global name JsBridge.
        webview.addJavascriptInterface(jsBridge, "JsBridge")
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                Logger.debug(LOG_TAG, "onPageFinished: $url")
                // Shows the WebView, notifies the listener, then hides the progress bar; if view
                // is null, only the last two steps run.
                view?.visibility = View.VISIBLE
                if (null != loadCallback) {
                    loadCallback!!.onLoadFinished()
                }
                hideProgressBar()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // url here is the fragment's field, so the log names the starting URL, not the
                // failing request. The error code and description are added only on API 23 and
                // above.
                var logMsg = "onReceivedError: " + url
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    logMsg += "; error:" + error?.errorCode + " " + error?.description
                }
                Logger.debug(LOG_TAG, logMsg)
                // Subresource failures are only logged; a failed main-frame load notifies the
                // listener and then closes the dialog.
                if (request?.isForMainFrame == true) {
                    //加载主url错误
                    if (null != loadCallback) {
                        loadCallback!!.onLoadFinished()
                    }
                    dismissAllowingStateLoss()
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                CustomWebView.handleSslError(view, handler, error)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Every navigation, whatever its scheme, is reloaded in this same WebView;
                // returning true stops the WebView's default handling.
                view?.loadUrl(request!!.url.toString())
                return true
            }
        }
        // ProgressChromeClient keeps the value loadCallback has at this moment, so a listener set
        // later is reached only through the WebViewClient paths above.
        webview.webChromeClient = ProgressChromeClient(loadCallback)
        if (null != url) {
            webview.loadUrl(url)
        }
    }

    fun hideProgressBar() {
        // Goes through the fragment's current view, so it does nothing before the view exists or
        // after it is destroyed.
        val progressBar = view?.findViewById<View>(R.id.progress_bar)
        progressBar?.visibility = View.GONE
    }

    /**
     * Extra data stored by newInstance; null when there are no arguments or none was given.
     */
    val h5ExtraData: String?
        get() = arguments?.getString(ARG_H5_EXTRA_DATA)

    init {
        // Runs at construction, before onCreate, so the frameless style is already set when the
        // dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.WebViewDialogFragmentStyle)
        isCancelable = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            url = args.getString(ARG_URL)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.layout_web_dialog_fragment, container)
        // setupWebView runs before onViewCreated resizes the container, so loading starts on the
        // freshly inflated view.
        setupWebView(rootView)
        return rootView
    }

    override fun onPause() {
        super.onPause()
        if (jsBridge != null) {
            // Tells the page it is hidden when the fragment pauses; onResume sends true when it
            // returns.
            jsBridge!!.notifyVisibleChange(false)
        }
    }

    override fun onResume() {
        super.onResume()
        if (jsBridge != null) {
            jsBridge!!.notifyVisibleChange(true)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webContainer = view.findViewById<ViewGroup>(R.id.container)
        val lp = webContainer.layoutParams
        // The container takes the full screen width and height from ScreenSize, measured through
        // the host activity.
        lp.width = ScreenSize.getWidth(activity)
        lp.height = ScreenSize.getHeight(activity)
        webContainer.layoutParams = lp
    }


    internal class ProgressChromeClient(private val callback: LoadListener?) : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Fires at 100 percent, which can come on top of onPageFinished for the same load.
            if (newProgress == 100) {
                if (null != callback) {
                    callback.onLoadFinished()
                }
            }
        }
    }

    companion object {
        const val ARG_URL = "url"
        const val ARG_H5_EXTRA_DATA = "h5_extra_data"

        /**
         * 展示Dialog
         *
         *
         * 先dismiss已经显示的dialog
         *
         */
        fun showDialog(activity: FragmentActivity?, url: String, h5ExtraData: String?) {
            if (activity == null) {
                return
            }
            // The fragment under TAG must be absent or a DialogFragment. It is dismissed allowing
            // state loss, so this works even after the activity has saved its state.
            val dialog = activity.supportFragmentManager.findFragmentByTag(TAG) as DialogFragment?
            dialog?.dismissAllowingStateLoss()
            val webDialog = newInstance(url, h5ExtraData)
            webDialog.show(activity.supportFragmentManager, TAG)
        }

        /**
         * Shared by showDialog and dismissDialog, so both act on the same instance.
         */
        const val TAG = "TPWebViewDialog"

        /**
         * 关闭Dialog
         *
         */
        @JvmStatic
        fun dismissDialog(activity: FragmentActivity?) {
            if (activity == null) {
                return
            }
            val dialog = activity.supportFragmentManager.findFragmentByTag(TAG)
            // Unlike showDialog, a fragment of another type under TAG is ignored here instead of
            // being cast.
            if (dialog is DialogFragment) {
                dialog.dismissAllowingStateLoss()
            }
        }

        fun newInstance(url: String, jsonParams: String? = null): WebViewDialogFragment {
            val args = Bundle()
            args.putString(ARG_URL, url)
            // jsonParams may be null, in which case h5ExtraData later returns null.
            args.putString(ARG_H5_EXTRA_DATA, jsonParams)
            val fragment = WebViewDialogFragment()
            fragment.arguments = args
            return fragment
        }

        const val LOG_TAG = "TPWebViewDialog"
    }
}
