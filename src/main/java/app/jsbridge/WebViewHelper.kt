/*
 * Opens URLs in WebBrowserActivity with a nullable Context through the same chain as AppWebView's
 * openUrl. It also builds the user-agent suffix that AppWebView's settings callback uses.
 */
package app.jsbridge

import android.content.Context
import android.os.Bundle
import com.pu.teenpatti.cup.android.activity.WebBrowserActivity
import com.pu.teenpatti.cup.android.webview.WebViewHub

object WebViewHelper {

    fun openUrl(context: Context?, url: String) {
        // Defaults match AppWebView.openUrl: status bar mode 0, not immersive, dark_mode true,
        // progress bar on, and no title or menu.
        openBrowserWithStatusStyle(context, url, 0, false, true)
    }

    /**
     * 根据弹窗样式浅色 or 深色
     * @param context
     * @param url 需要打开的网页链接，用于浏览器打开
     * @param statusBarMode 状态栏样式
     */
    fun openBrowserWithStatusStyle(context: Context?, url: String, statusBarMode: Int, isImmersive: Boolean, statusIsDarkMode: Boolean) {
        val extras = Bundle()
        extras.putBoolean("dark_mode", statusIsDarkMode)
        launchBrowser(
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

    fun launchBrowser(context: Context?, title: String?, url: String, showProgressBar: Boolean, statusBarMode: Int, immersive: Boolean, showMenu: Boolean, extras: Bundle?) {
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

    fun appendUserAgent(baseUserAgent: String): String {
        // The dwebview hub entry is looked up on every call, and its agent is appended after a
        // single space to whatever base string is given.
        val internalWeb = WebViewHub.get("dwebview").userAgent()
        return "$baseUserAgent $internalWeb"
    }


}
