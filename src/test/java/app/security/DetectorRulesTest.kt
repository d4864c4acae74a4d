/*
 * Checks the rules of EmulatorDetector and VirtualAppDetector. It changes Robolectric's Build
 * fields, the app's data directory and the installed packages, then reads each detector's verdict.
 * The emulator helper overwrites one Build field and blocks on checkEmulator(). The virtual-app
 * helper reruns init, startDetect and a blocking wait on getCheckResult() before reading
 * virtualApp(), so each verdict reflects the current directory and packages. A last case shows
 * that the install GUID is a UUID and survives a second init.
 */
package app.security

import android.content.pm.PackageInfo
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DetectorRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun emulator(field: String, value: String): Boolean {
        // The static Build fields are set by reflection and stay changed, so each case runs on top
        // of the fields the earlier cases left.
        ReflectionHelpers.setStaticField(Build::class.java, field, value)
        return EmulatorDetector.checkEmulator().blockingFirst()
    }

    @Test
    fun emulatorFollowsBuildMarkers() {
        // Robolectric's Build fields are all "robolectric": no emulator marker, no qemu file.
        assertFalse(EmulatorDetector.checkEmulator().blockingFirst())
        assertFalse(EmulatorDetector.emulator())
        assertTrue(emulator("FINGERPRINT", "generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys"))
        // emulator() agrees with the last check, which saw the generic fingerprint.
        assertTrue(EmulatorDetector.emulator())
        assertFalse(emulator("FINGERPRINT", "robolectric"))
        assertTrue(emulator("HARDWARE", "ranchu"))
        // With the fingerprint back to robolectric, hardware ranchu alone marks an emulator, while
        // qcom does not.
        assertFalse(emulator("HARDWARE", "qcom"))
        // This case passes with FINGERPRINT back to robolectric and HARDWARE left at qcom, so the
        // manufacturer alone decides it.
        assertTrue(emulator("MANUFACTURER", "Genymotion"))
    }

    private fun virtual(): Boolean {
        VirtualAppDetector.init(app)
        VirtualAppDetector.startDetect(app)
        VirtualAppDetector.getCheckResult().blockingFirst()
        return VirtualAppDetector.virtualApp()
    }

    @Test
    fun virtualAppFollowsDataDirAndHostApps() {
        // Robolectric keeps the app's data in a temp folder of the host machine, not in a system
        // data directory: the verdict is true.
        assertTrue(virtual())
        assertEquals(app.applicationInfo.dataDir, VirtualAppDetector.virtualInfo["virtual_data_dir"])
        // A standard per-user data path means no virtual app.
        app.applicationInfo.dataDir = "/data/user/0/${app.packageName}"
        assertFalse(virtual())
        // The same package nested under another app's data directory counts as virtual.
        app.applicationInfo.dataDir = "/data/user/0/com.lbe.parallel.intl/parallel_intl/0/${app.packageName}"
        assertTrue(virtual())
        app.applicationInfo.dataDir = "/data/data/${app.packageName}"
        assertFalse(virtual())
        // With a normal data directory, an installed host package alone makes the verdict true,
        // and virtualInfo lists it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.lbe.parallel.intl" })
        assertTrue(virtual())
        assertEquals("com.lbe.parallel.intl", VirtualAppDetector.virtualInfo["virtual_installed_hosts"])
    }

    @Test
    fun guidIsKeptForTheInstall() {
        VirtualAppDetector.init(app)
        val guid = VirtualAppDetector.guid!!
        // fromString throws unless the GUID is a valid UUID.
        UUID.fromString(guid)
        VirtualAppDetector.init(app)
        assertEquals(guid, VirtualAppDetector.guid)
    }
}
