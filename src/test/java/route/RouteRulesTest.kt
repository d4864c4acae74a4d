/*
 * Calls MainRouter.resolveIntent directly, without starting any activity, to fix its matching
 * rules. A wildcard segment matches exactly one path segment. Any other scheme, host or unlisted
 * path gives null. A caller's intent is filled in and returned rather than replaced.
 */
package route

import android.content.Intent
import android.net.Uri
import com.pu.teenpatti.cup.android.activity.WebPageDispatchActivity
import org.cocos2dx.javascript.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RouteRulesTest {

    private fun resolve(uri: String, intent: Intent? = null): Intent? =
        MainRouter.resolveIntent(RuntimeEnvironment.getApplication(), Uri.parse(uri), intent)

    /**
     * Class name of the resolved component, null when nothing resolves.
     */
    private fun target(uri: String) = resolve(uri)?.component?.className

    @Test
    fun starMatchesExactlyOneSegment() {
        assertEquals(AppActivity::class.java.name, target("tpboss3://cardroom.example/main/lobby"))
        assertNull(target("tpboss://cardroom.example/main/lobby/table"))
    }

    @Test
    fun unknownSchemeOrHostIsNotRouted() {
        assertNull(resolve("https://cardroom.example/main"))
        assertNull(resolve("tpboss://other.example/main"))
        // settings with no page segment after it is not routed either.
        assertNull(resolve("tpboss://cardroom.example/settings"))
    }

    @Test
    fun callerSuppliedIntentIsReused() {
        val given = Intent("custom").putExtra("k", 7)
        val uri = "tpboss2://cardroom.example/settings/terms?x=1"
        val out = resolve(uri, given)!!
        // The same object comes back: its action, data and component are set on it, and its own
        // extras survive.
        assertSame(given, out)
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals(uri, out.dataString)
        assertEquals(WebPageDispatchActivity::class.java.name, out.component!!.className)
        assertEquals(7, out.getIntExtra("k", 0))
    }

    @Test
    fun registeringRoutesAgainKeepsThem() {
        // A second registration must keep the existing routes working and add none that match
        // main/a/b.
        MainRouter.registerRoutes()
        assertEquals(AppActivity::class.java.name, target("tpboss://cardroom.example/main"))
        assertNull(target("tpboss://cardroom.example/main/a/b"))
    }
}
