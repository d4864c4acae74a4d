/*
 * Maps URIs to Activity classes. registerRoute gives each path a fresh id, which it stores both in
 * the UriMatcher and in the SparseArray of activities. resolveIntent matches a URI to its id,
 * looks up the class and returns a view intent aimed at it. Registered listeners get one
 * onRouterReady call before the first match, which lets them add routes late.
 */
package route

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.UriMatcher
import android.net.Uri
import android.util.SparseArray
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

open class UriRouter : UriHandler {

    val schemes = HashSet<String>()
    val matcher = UriMatcher(UriMatcher.NO_MATCH)
    val activities = SparseArray<Class<out Activity>>()
    val listeners = CopyOnWriteArrayList<RouterListener>()
    var needsInit = AtomicBoolean(true)

    companion object {
        // Lives in the companion, so ids are unique across every UriRouter instance. It starts at
        // 1 and so never equals NO_MATCH.
        private var routeCounter = 0

        @JvmStatic
        fun nextRouteId() = ++routeCounter
    }

    override fun resolveIntent(context: Context, uri: Uri, intent: Intent?): Intent? {
        val routeId = matchRoute(uri)
        if (routeId != UriMatcher.NO_MATCH) {
            val activity = activities.get(routeId)
            if (activity != null) {
                // A caller's intent is reused and changed in place: its action and data are
                // overwritten, and its extras are kept.
                var targetIntent = intent
                if (targetIntent == null) {
                    targetIntent = Intent(Intent.ACTION_VIEW, uri)
                }
                return targetIntent.apply {
                    action = Intent.ACTION_VIEW
                    data = uri
                    setClass(context, activity)
                }
            }
        }
        // Reached for no match, for an unsupported scheme, or for an id with no activity.
        return null
    }

    // Lets the listeners register their routes once, before the first match
    fun ensureInitialized() {
        if (!needsInit.get()) return

        for (listener in listeners) {
            listener.onRouterReady(this)
        }
        // Cleared only after every listener has run, so routes they add are in place before the
        // first match.
        needsInit.set(false)
    }

    protected fun matchRoute(uri: Uri?): Int {
        uri ?: return UriMatcher.NO_MATCH
        // Filtering the scheme first means URIs with foreign schemes never trigger listener
        // initialization.
        if (!schemes.contains(uri.scheme)) return UriMatcher.NO_MATCH
        ensureInitialized()
        return matcher.match(uri)
    }

    protected fun registerRoute(path: String, activity: Class<out Activity>, authority: String?) {
        val routeId = nextRouteId()
        matcher.addURI(authority, path, routeId)
        activities.put(routeId, activity)
    }

}
