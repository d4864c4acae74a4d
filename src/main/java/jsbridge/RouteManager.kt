package jsbridge

import android.app.Activity
import android.content.Intent
import android.os.Build
import app.jsbridge.WebSdk

/**
 * Where the web module sends its pages and activity results, as set up by WebSdk.init.
 */
class RouteManager private constructor() {

    /**
     * The activity that shows pages (WebSdkBuilder.activityClass); throws before WebSdk.init.
     */
    fun getBrowserClass(): Class<out Activity> =
        checkNotNull(WebSdk.get().config?.activityClass) { "WebSdk.init has not set the browser activity" }

    /**
     * Transparent (immersive) status bars exist from KitKat on, so an immersive page's content is
     * kept below the status bar there; earlier the window keeps its own opaque status bar.
     */
    fun isImmersiveEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

    /**
     * Hands a browser activity's result to the handler given to WebSdkBuilder.activityResultHandler.
     */
    fun dispatchActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        WebSdk.get().config?.activityResultHandler?.invoke(activity, requestCode, resultCode, data)
    }

    companion object {
        private val instance = RouteManager()

        @JvmStatic
        fun getInstance(): RouteManager = instance
    }
}
