/*
 * Checks how Navigator handles the answer to the READ_PHONE_STATE request on a created
 * SplashActivity. A grant starts AppActivity, and another request code is ignored. A denial shows
 * an AlertDialog whose buttons ask again, open the system settings or end the process. Each test
 * feeds a result through answer(), which sets Robolectric's rationale flag first. It then clicks a
 * dialog button with click() and checks the started intent, the last permission request or the
 * process kill.
 */
package app.permission

import android.Manifest.permission.READ_PHONE_STATE
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.pu.teenpatti.cup.android.activity.SplashActivity
import org.cocos2dx.javascript.AppActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NavigatorTest {

    /**
     * Rebuilt by setUp for each test, so the queues of started activities never carry over between
     * tests.
     */
    private lateinit var activity: SplashActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        shadowOf(activity).nextStartedActivity // the start's own AppActivity
    }

    /**
     * The rationale flag is set before the result is delivered, because the denied branch chooses
     * its path from it. True leads to asking again, false to the settings path. The code defaults
     * to Navigator's own request code.
     */
    private fun answer(granted: Boolean, rationale: Boolean, code: Int = Navigator.REQUEST_READ_PHONE_STATE) {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, rationale)
        Navigator.onRequestPermissionsResult(activity, code, intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
    }

    private fun click(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Nothing is killed at once; the kill runs 300 ms later. */
    private fun assertKilledAfter300ms() {
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun grantedStartsTheGame() {
        answer(granted = true, rationale = false)
        // A grant starts AppActivity at once, with no dialog shown.
        assertEquals(AppActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun otherRequestCodeIsIgnored() {
        // A result for any other request code starts nothing, even when it is granted.
        answer(granted = true, rationale = false, code = Navigator.REQUEST_READ_PHONE_STATE + 1)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun deniedDialogOkAsksAgain() {
        answer(granted = false, rationale = true)
        click(DialogInterface.BUTTON_POSITIVE)
        // Asking again shows the rationale, whose proceed() requests the permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Navigator.REQUEST_READ_PHONE_STATE, request.requestCode)
        assertArrayEquals(arrayOf(READ_PHONE_STATE), request.requestedPermissions)
        // A whole second of main-looper time passes without a kill, so asking again schedules
        // none.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun neverAskAgainDialogOkOpensSettingsThenKills() {
        // Denied without a rationale is the never-ask-again case.
        answer(granted = false, rationale = false)
        click(DialogInterface.BUTTON_POSITIVE)
        // OK opens the general settings screen before the delayed kill.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertKilledAfter300ms()
    }

    @Test
    fun dialogCancelKills() {
        answer(granted = false, rationale = true)
        click(DialogInterface.BUTTON_NEGATIVE)
        // Cancel starts nothing and still ends the process after the delay.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertKilledAfter300ms()
    }
}
