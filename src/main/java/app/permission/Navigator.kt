package app.permission

import android.Manifest
import androidx.core.app.ActivityCompat
import com.pu.teenpatti.cup.android.activity.SplashActivity
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils

/**
 * Dispatches SplashActivity's READ_PHONE_STATE permission methods, in place of the class the
 * PermissionsDispatcher processor would generate.
 */
object Navigator {
    const val REQUEST_READ_PHONE_STATE = 0
    private val PERMISSION_READ_PHONE_STATE = arrayOf(Manifest.permission.READ_PHONE_STATE)

    /**
     * Runs the permitted method when the permission is held, shows the rationale when the system
     * asks for one, and requests the permission otherwise.
     */
    fun requestPermissions(activity: SplashActivity) {
        if (PermissionUtils.hasSelfPermissions(activity, *PERMISSION_READ_PHONE_STATE)) {
            activity.requestReadPhoneStatePermission()
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, *PERMISSION_READ_PHONE_STATE)) {
            activity.showRationaleForReadPhoneState(object : PermissionRequest {
                override fun proceed() {
                    ActivityCompat.requestPermissions(activity, PERMISSION_READ_PHONE_STATE, REQUEST_READ_PHONE_STATE)
                }

                override fun cancel() {
                    activity.onReadPhoneStateDenied()
                }
            })
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSION_READ_PHONE_STATE, REQUEST_READ_PHONE_STATE)
        }
    }

    /**
     * Other request codes are ignored. A denial with no rationale to show is "never ask again".
     */
    fun onRequestPermissionsResult(activity: SplashActivity, requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_READ_PHONE_STATE) return
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            activity.requestReadPhoneStatePermission()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, *PERMISSION_READ_PHONE_STATE)) {
            activity.onReadPhoneStateNeverAskAgain()
        } else {
            activity.onReadPhoneStateDenied()
        }
    }
}
