package app.security

import android.os.Looper
import codec.AppContext
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AntiCheatCheckerTest {
    private val app = RuntimeEnvironment.getApplication()
    /** Work the checker sends to Schedulers.io(), run by the test in order. */
    private val ioTasks = ArrayDeque<Runnable>()

    @Before
    fun setUp() {
        AppContext.setApplication(app)
        AppContext.setContext(app)
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { ioTasks.add(it) } }
        // The checker is a process-wide object: start each test without a cached result.
        ReflectionHelpers.setStaticField(AntiCheatChecker::class.java, "cachedResult", null)
        ReflectionHelpers.setStaticField(AntiCheatChecker::class.java, "pendingCallback", null)
        AntiCheatChecker.init(app)
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    private fun runIoThenMain() {
        while (ioTasks.isNotEmpty()) ioTasks.removeFirst().run()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun laterRequestReplacesWaitingCallbackThenCacheAnswersAtOnce() {
        val first = ArrayList<JSONObject>()
        val second = ArrayList<JSONObject>()
        AntiCheatChecker.requestResult(app) { first.add(it) }
        AntiCheatChecker.requestResult(app) { second.add(it) }
        runIoThenMain()
        // Both requests ran their checks and reported; only the second callback completed, once.
        assertTrue(first.isEmpty())
        assertEquals(1, second.size)
        val result = second[0]
        val cachedResult = ReflectionHelpers.getStaticField<JSONObject>(AntiCheatChecker::class.java, "cachedResult")
        assertNotSame(result, cachedResult)
        // Robolectric: no emulator marker in Build; the data dir is a host temp folder.
        assertFalse(result.getBoolean("is_emulator"))
        assertTrue(result.getBoolean("is_virtual_app"))
        assertEquals(VirtualAppDetector.guid, result.getString("app_guid"))
        assertEquals(app.applicationInfo.dataDir, result.getJSONObject("extras").getString("virtual_data_dir"))

        val cached = ArrayList<JSONObject>()
        AntiCheatChecker.requestResult(app) { cached.add(it) }
        // Completed on this thread before any io task or looper turn, with the cached object.
        assertEquals(listOf(cachedResult), cached)
        assertTrue(ioTasks.isEmpty())
        runIoThenMain()
        assertEquals(1, second.size)
        assertTrue(first.isEmpty())
    }
}
