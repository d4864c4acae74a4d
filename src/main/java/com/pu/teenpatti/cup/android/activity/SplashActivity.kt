package com.pu.teenpatti.cup.android.activity

import android.Manifest
import android.app.Activity
import android.os.Bundle
import app.core.AppInitiator
import app.core.SplashLauncher
import app.permission.Navigator
import codec.Logger
import i0.b_2
import i0.c_2
import i0.d_2
import i0.e_2
import i0.f_2
import i0.i_2

@i_2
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


    @b_2(Manifest.permission.READ_PHONE_STATE)
    fun requestReadPhoneStatePermission() {
        Logger.debug(TAG, "showPermission")
        AppInitiator.startRuntime()
        SplashLauncher.handleLaunchIntent(this)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.debug(TAG, "onRequestPermissionsResult ")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Navigator.onRequestPermissionsResult(this, requestCode, grantResults)
    }


    @e_2(Manifest.permission.READ_PHONE_STATE)
    fun showRationaleForReadPhoneState(request: f_2) {
        Logger.debug(TAG, "showRationaleForReadPhoneState ")
        request.a()
    }


    @d_2(Manifest.permission.READ_PHONE_STATE)
    fun onReadPhoneStateDenied() {
        Logger.debug(TAG, "onReadPhoneStateDenied ")
        SplashLauncher.showPermissionDialog(this)
    }


    @c_2(Manifest.permission.READ_PHONE_STATE)
    fun onReadPhoneStateNeverAskAgain() {
        Logger.debug(TAG, "onReadPhoneStateNeverAskAgain ")
        SplashLauncher.showPermissionDialog(this, true)
    }


}
