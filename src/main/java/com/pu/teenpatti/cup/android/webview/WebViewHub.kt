package com.pu.teenpatti.cup.android.webview

import android.content.Context
import app.core.AppBasicInfo
import com.pu.teenpatti.cup.android.activity.WebBrowserActivity

/**
 * The app's named web views; "dwebview" is the web module's browser page.
 */
object WebViewHub {

    @JvmStatic
    fun get(name: String): Entry = Entry(name)

    /**
     * Opens url in the web module's browser page with its default look.
     */
    @JvmStatic
    fun openUrl(context: Context, url: String) {
        WebBrowserActivity.launch(context, null, url, true, 0, false, false, null)
    }

    class Entry(val name: String) {
        /**
         * The user-agent token naming this web view and the app version, e.g. "dwebview/4.58.0".
         */
        fun userAgent(): String = "$name/${AppBasicInfo.getVersionName()}"
    }
}
