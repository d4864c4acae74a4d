package route

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.cocos2dx.javascript.AppActivity

object MainRouter : UriHandler {

    private val router: AppLinkRouter = AppLinkRouter
    fun getRouter() = router

    init {
        // Adds the /main routes to the shared AppLinkRouter, so they exist only once MainRouter
        // has been touched.
        registerRoutes()
    }

    // Public for AppInitHelper. A second call re-adds the same paths: UriMatcher reuses the
    // existing nodes and only renumbers them, and every id maps to AppActivity, so it is harmless.
    fun registerRoutes() {
        with(router) {
            addWebRoute("/main", AppActivity::class.java)
            // "*" matches exactly one segment: /main/x matches but /main/x/y does not.
            addWebRoute("/main/*", AppActivity::class.java)
        }
    }

    override fun resolveIntent(context: Context, uri: Uri, intent: Intent?): Intent? {
        return router.resolveIntent(context, uri, intent)
    }

}
