package com.pu.teenpatti.cup.android.webview

import android.content.Context
import app.jsbridge.WebParams

/**
 * Carries page-open requests from the web module (WebViewLauncher) to the handler the app
 * registered (AppWebView.handleWebAction).
 */
class WebActionRouter private constructor() {
    private var handler: ((Context, Int, WebParams) -> Boolean)? = null

    /**
     * A later registration replaces the earlier handler.
     */
    fun register(handler: (context: Context, action: Int, params: WebParams) -> Boolean) {
        this.handler = handler
    }

    /**
     * False when no handler is registered or the handler did not take the action.
     */
    fun route(context: Context, action: Int, params: WebParams): Boolean {
        return handler?.invoke(context, action, params) ?: false
    }

    companion object {
        private val instance = WebActionRouter()

        @JvmStatic
        fun getInstance(): WebActionRouter = instance
    }
}
