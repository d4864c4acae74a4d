package app.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import testing.AppRun

/** The game asks for the anti-cheat data after the app's own start. */
@RunWith(RobolectricTestRunner::class)
class AntiCheatFromGameTest {
    @Test
    fun antiCheatDataReachesTheEngine() {
        AppRun.start()
        ReflectionHelpers.setStaticField(AntiCheatChecker::class.java, "cachedResult", null)   // process-wide
        AppRun.call("xlGetAntiCheatData", "1")
        // The checks run on RxJava's io threads; the reply is then posted to the main looper.
        val end = System.currentTimeMillis() + 5000
        while (AppRun.reply("xlGetAntiCheatData") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            AppRun.idle()
        }
        val reply = AppRun.reply("xlGetAntiCheatData")!!
        assertEquals(setOf("is_emulator", "is_virtual_app", "app_guid", "app_device_id", "extras"), reply.keys().asSequence().toSet())
        // Robolectric's device: every Build field is "robolectric" and no qemu device file exists, so
        // it is no emulator; the app's data directory is a temporary folder of the host, not
        // /data/data/<package> or /data/user/<n>/<package>, so it counts as run inside a virtual app.
        assertFalse(reply.getBoolean("is_emulator"))
        assertTrue(reply.getBoolean("is_virtual_app"))
        assertEquals(VirtualAppDetector.guid, reply.getString("app_guid"))
        val extras = reply.getJSONObject("extras")
        for (key in listOf("build_fingerprint", "build_model", "app_device_id", "android_version", "virtual_data_dir",
                "virtual_installed_hosts", "app_guid")) assertTrue(key, extras.has(key))
        assertFalse(extras.has("android_id"))   // none set on this device: the null leaves the key out
    }
}
