/*
 * Wraps one WebView that fills a FrameLayout and passes loading, pause, resume and teardown
 * through to it; handleSslError is a shared helper that refuses pages whose certificate fails.
 */
package com.pu.teenpatti.cup.android.webview

import android.content.Context
import android.net.http.SslError
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * A layout holding one WebView with JavaScript on (the web login page calls the page bridge).
 */
class CustomWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val webView: WebView = WebView(context)

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        addView(webView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setWebViewClient(client: WebViewClient) {
        webView.webViewClient = client
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun pause() {
        webView.onPause()
    }

    fun resume() {
        webView.onResume()
    }

    fun destroy() {
        // The view leaves the layout before it is destroyed, so the layout never holds a destroyed
        // WebView; the instance cannot load pages afterwards.
        removeView(webView)
        webView.destroy()
    }

    companion object {
        /**
         * A page with a certificate error is not loaded.
         */
        @JvmStatic
        fun handleSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Cancelling aborts the load; a null handler is left alone.
            handler?.cancel()
        }
    }
}
