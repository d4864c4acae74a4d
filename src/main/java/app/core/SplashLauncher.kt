/*
 * Drives the splash screen. setupWindow prepares the window, handleLaunchIntent chooses the next
 * activity and closes the splash, and showPermissionDialog asks for access. The dialog's buttons
 * either request permissions through Navigator or open system settings. The refusal paths end the
 * process through scheduleKill after a short delay on the main looper.
 */
package app.core

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.core2.WindowSetup
import codec.AppContext
import codec.Logger
import com.pu.teenpatti.cup.android.activity.SplashActivity
import com.teenpattipkgames.android.R
import app.permission.Navigator
import org.cocos2dx.javascript.AppActivity
import report.AppReporter
import route.MainRouter

/**
 * 处理 SplashActivity 的初始化、权限检查。
 * 通过外部调用 Activity 的 startActivity 实现 Deeplink 路由。
 */
object SplashLauncher {
    const val TAG = "SplashActivityReal"

    /**
     * 处理启动 Intent（Deeplink 或默认 AppActivity）
     */
    fun handleLaunchIntent(activity: Activity) {
        // -1 marks an intent without a startup type.
        val type = activity.intent.getIntExtra("extra_startup_type", -1)
        val dataUri: Uri? = activity.intent.data
        if (dataUri != null) {
            // If the router returns null, control falls through to the default AppActivity launch.
            val intent = MainRouter.resolveIntent(activity, dataUri, activity.intent)
            if (intent != null) {
                activity.startActivity(intent)
                // A deeplink launch with no startup extra reports 2; with an extra of 5 it reports
                // 5.
                AppReporter.setStaticState(if (type == -1) 2 else type)
                // Finishing removes the splash from the back stack in both branches.
                activity.finish()
                return
            }
        }
        activity.startActivity(Intent(activity, AppActivity::class.java))
        // Here an absent extra is reported as -1 unchanged.
        AppReporter.setStaticState(type)
        activity.finish()
    }

    fun setupWindow(activity: Activity) {
        // Window features must be requested before any content view is set, so this runs first.
        activity.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        WindowSetup.configure(activity, false)
        WindowSetup.applyTo(activity)
        AppContext.attach(activity)
    }

    fun showPermissionDialog(activity: SplashActivity, showSettings: Boolean = false) {
        val appName = activity.getString(R.string.app_name)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("")
        builder.setMessage("Allow $appName to access your phone.")
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
            onSettingsDialogResult(showSettings, activity, dialog, which)
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            onDialogCancel(dialog, which)
        }
        // Not cancelable, so the user must press one of the two buttons; the cancel button always
        // ends the app.
        builder.setCancelable(false)
        builder.show()
    }

    private fun onSettingsDialogResult(showSettings: Boolean, activity: SplashActivity, dialog: DialogInterface?, which: Int) {
        // With showSettings true, the app opens system settings and then kills itself. Otherwise
        // it asks for permissions again in place.
        if (showSettings) {
            openSettings(activity)
            scheduleKill()
        } else {
            Navigator.requestPermissions(activity)
        }
    }

    private fun onDialogCancel(dialog: DialogInterface?, which: Int) {
        scheduleKill()
    }

    fun scheduleKill() {
        try {
            // The 300 ms delay on the main looper lets the current click handler, including any
            // startActivity call, return before the process is killed.
            Handler(Looper.getMainLooper()).postDelayed({
                killApp()
            }, 300)
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    private fun killApp() {
        try {
            android.os.Process.killProcess(android.os.Process.myPid())
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    fun openSettings(activity: Activity) {
        val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
        activity.startActivity(intent)
    }
}
