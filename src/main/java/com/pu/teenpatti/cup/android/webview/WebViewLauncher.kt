package com.pu.teenpatti.cup.android.webview

import android.content.Context
import app.jsbridge.WebParams

/**
 * Opens a page the way openType asks (1 page, 2 dialog, 3 WebViewHub) through WebActionRouter.
 */
object WebViewLauncher {

    @JvmStatic
    fun open(context: Context, openType: Int, params: WebParams): Boolean {
        return WebActionRouter.getInstance().route(context, openType, params)
    }
}
