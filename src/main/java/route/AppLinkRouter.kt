/*
 * Routes the app's deep links. It accepts three custom schemes with one fixed host, and at
 * construction it maps the settings paths to the web page activity. A URI resolves only when its
 * scheme is in the set and its host and path match a registered route.
 */
package route

import android.app.Activity
import android.net.Uri
import com.pu.teenpatti.cup.android.activity.WebPageDispatchActivity

object AppLinkRouter : UriRouter() {

    init {
        // Must run before any matching, since matchRoute rejects every scheme not in this set.
        schemes.addAll(getSchemes())
        addWebRoute("/settings/recharge", WebPageDispatchActivity::class.java)
        addWebRoute("/settings/withdraw", WebPageDispatchActivity::class.java)
        addWebRoute("/settings/balance", WebPageDispatchActivity::class.java)
        addWebRoute("/settings/feedback", WebPageDispatchActivity::class.java)
        addWebRoute("/settings/terms", WebPageDispatchActivity::class.java)
        addWebRoute("/settings/privacy", WebPageDispatchActivity::class.java)
    }

    private fun getSchemes(): Set<String> = setOf(
        SCHEME_TPBOSS,
        SCHEME_TPBOSS2,
        SCHEME_TPBOSS3
    )

    const val SCHEME_TPBOSS = "tpboss"
    const val SCHEME_TPBOSS2 = "tpboss2"
    const val SCHEME_TPBOSS3 = "tpboss3"
    const val HOST = "cardroom.example"
    /**
     * Built from the first scheme only, so it yields tpboss links.
     */
    const val BASE_URI = SCHEME_TPBOSS + "://" + HOST

    /**
     * Checks only the scheme, so a supported URI with another host or path can still resolve to
     * null.
     */
    fun isSupportedUri(uri: Uri?): Boolean = uri != null && getSchemes().contains(uri.scheme)

    /**
     * A null string gives false without parsing.
     */
    fun isSupportedUriString(uri: String?): Boolean = uri != null && isSupportedUri(Uri.parse(uri))

    fun addWebRoute(path: String, activity: Class<out Activity>) {
        registerRoute(path, activity, HOST)
    }

}
