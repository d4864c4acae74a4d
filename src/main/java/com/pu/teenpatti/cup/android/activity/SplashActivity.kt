/*
 * Splash screen that sets up its window, starts the app runtime and then handles the launch
 * intent, with PermissionsDispatcher annotations tying callbacks to the phone-state permission.
 * onCreate calls the @NeedsPermission method directly, so startup runs as soon as the activity is
 * created. Both the denied and never-ask-again callbacks show a permission dialog, differing only
 * in a true flag.
 */
package com.pu.teenpatti.cup.android.activity

import android.Manifest
import android.app.Activity
import android.os.Bundle
import app.core.AppInitiator
import app.core.SplashLauncher
import app.permission.Navigator
import codec.Logger
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SplashLauncher.setupWindow(this)
        requestReadPhoneStatePermission()
    }


    companion object {
        const val TAG = "SplashActivity"
        const val EXTRA_STARTUP_TYPE = "extra_startup_type"
    }


    @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    fun requestReadPhoneStatePermission() {
        Logger.debug(TAG, "showPermission")
        // The runtime is started before the launch intent is handled, so that handling always sees
        // a started runtime.
        AppInitiator.startRuntime()
        SplashLauncher.handleLaunchIntent(this)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.debug(TAG, "onRequestPermissionsResult ")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results go to the superclass and then to Navigator with this activity, the request code
        // and the grant results; the permissions array is not passed on.
        Navigator.onRequestPermissionsResult(this, requestCode, grantResults)
    }


    @OnShowRationale(Manifest.permission.READ_PHONE_STATE)
    fun showRationaleForReadPhoneState(request: PermissionRequest) {
        Logger.debug(TAG, "showRationaleForReadPhoneState ")
        // Continues the system request without showing an explanation first.
        request.proceed()
    }


    @OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
    fun onReadPhoneStateDenied() {
        Logger.debug(TAG, "onReadPhoneStateDenied ")
        SplashLauncher.showPermissionDialog(this)
    }


    @OnNeverAskAgain(Manifest.permission.READ_PHONE_STATE)
    fun onReadPhoneStateNeverAskAgain() {
        Logger.debug(TAG, "onReadPhoneStateNeverAskAgain ")
        SplashLauncher.showPermissionDialog(this, true)
    }


}
