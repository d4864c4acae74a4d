/*
 * Drives the app through AppRun as a phone would, starting the launcher or a tapped link and
 * following each activity it starts. It then checks which activity ends on top, what link data
 * that activity holds and what startup type AppReporter recorded.
 */
package route

import android.content.Intent
import android.net.Uri
import com.pu.teenpatti.cup.android.activity.WebBrowserActivity
import com.pu.teenpatti.cup.android.activity.WebPageDispatchActivity
import org.cocos2dx.javascript.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import report.AppReporter
import testing.AppRun

/** The launcher start, deep links to the game and the settings pages. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun launcherOpensTheGameAndReportsTheStartupType() {
        val game = AppRun.start()
        assertTrue(game is AppActivity)
        // The launcher activity has finished itself by the time the game is up.
        assertTrue(AppRun.started.first().isFinishing)
        // Without a link the recorded state is -1, and the bridge reply to xlGetAppBasicInfo
        // reports that same value as startup_type.
        assertEquals(-1, AppReporter.state)
        AppRun.call("xlGetAppBasicInfo", "1")
        assertEquals(-1, AppRun.reply("xlGetAppBasicInfo")!!.getInt("startup_type"))
    }

    @Test
    fun gameLinksRouteToTheGameAndUnknownLinksFallThrough() {
        for (link in listOf("tpboss://cardroom.example/main", "tpboss2://cardroom.example/main/lobby", "tpboss3://cardroom.example/main")) {
            // The state is reset to 0 each round, so the 2 asserted below comes from this link and
            // not from an earlier one.
            AppReporter.setStaticState(0)
            assertTrue(link, AppRun.start(link) is AppActivity)
            assertEquals(Uri.parse(link), AppRun.started.last().intent.data)
            assertEquals(2, AppReporter.state)
        }
        // An explicit extra_startup_type on the splash intent wins: the link alone gives 2, and
        // this intent gives 3.
        AppRun.launch(Intent(Intent.ACTION_VIEW, Uri.parse("tpboss://cardroom.example/main"))
            .setClassName(app, "com.pu.teenpatti.cup.android.activity.SplashActivity").putExtra("extra_startup_type", 3))
        AppRun.follow()
        assertEquals(3, AppReporter.state)
        // A path with two segments after main matches no route, yet the launch still ends in
        // AppActivity, this time with no link data.
        assertTrue(AppRun.start("tpboss://cardroom.example/main/a/b") is AppActivity)
        assertEquals(null, AppRun.started.last().intent.data)
    }

    @Test
    fun settingsLinksOpenTheirPagesWithTheQuery() {
        val pages = mapOf(
            "balance" to "https://h5.cardroom.example/asset/detail?x=1",
            "privacy" to "https://h5.cardroom.example/legal/privacy.html?x=1",
            "terms" to "https://h5.cardroom.example/activity/gp/userAgreement/index.html?product_name=Card+Room&x=1",
            "feedback" to "https://h5.cardroom.example/help/feedback?x=1",
            "recharge" to "https://h5.cardroom.example/recharge/amount?scene=0&x=1",
            "withdraw" to "https://h5.cardroom.example/withdraw/option?x=1")
        for ((page, url) in pages) {
            val top = AppRun.start("tpboss://cardroom.example/settings/$page?x=1")
            // started[1] is the dispatch activity, which forwards to the browser. The browser gets
            // the page's own URL with the link's query appended, for example terms keeps
            // product_name and gains &x=1, and dark mode is on.
            assertTrue(page, AppRun.started[1] is WebPageDispatchActivity)
            assertTrue(top is WebBrowserActivity)
            assertEquals(url, top.intent.getStringExtra("url"))
            assertTrue(top.intent.getBooleanExtra("dark_mode", false))
        }
    }

    @Test
    fun dispatchOpensNothingForOtherPathsAndTheUriForOtherSchemes() {
        Robolectric.buildActivity(WebPageDispatchActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("tpboss://cardroom.example/settings/other"))).setup()
        // An unmapped settings page starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        Robolectric.buildActivity(WebPageDispatchActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://h5.cardroom.example/x"))).setup()
        // A URI with another scheme is passed straight to the browser as its url extra.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebBrowserActivity::class.java.name, started.component!!.className)
        assertEquals("https://h5.cardroom.example/x", started.getStringExtra("url"))
    }
}
