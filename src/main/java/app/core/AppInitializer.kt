/*
 * Bootstraps the application from the host Application's attachBaseContext and onCreate.
 * onAppCreate stores the Application, resolves the current process name and initialises the helper
 * in every process, passing whether the name equals the hard-coded package name. Only in that
 * process does it register the lifecycle callbacks and run AppInitiator.initialize, so other
 * processes get the lighter setup.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import codec.AppContext
import androidx.annotation.Nullable
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

object AppInitializer {
    private var processName = ""
    private val lifecycleCallbacks = AppLifecycleCallbacks()

    /**
     * The name is cached after the first successful read. If reading fails it stays empty, so the
     * next call tries again. The cmdline file holds NUL-separated arguments, and the trim strips
     * trailing NULs and whitespace because each of them is <= ' '.
     */
    fun readProcessName(): String {
        if (processName.isEmpty()) {
            var reader: BufferedReader? = null
            try {
                val pid = android.os.Process.myPid()
                val cmdlineFile = File("/proc/$pid/cmdline")
                reader = BufferedReader(FileReader(cmdlineFile))
                var line = reader.readLine()
                if (line != null && line.isNotEmpty()) {
                    line = line.trim { it <= ' ' }
                }
                processName = line
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    reader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return processName
    }

    @Nullable
    fun getCurrentActivity(): Activity? {
        return lifecycleCallbacks.currentActivity
    }

    fun onConfigChanged(app: Application, newConfig: Configuration) {
    }

    fun attachBaseContext(base: Context) {
        AppInitHelper.onAttach(base)
    }

    fun onAppCreate(app: Application) {
        AppContext.setApplication(app)
        val processName = readProcessName()
        val channelName = AppInitHelper.getChannel()
        AppInitHelper.init(app, "com.teenpattipkgames.android" == processName)
        Log.i(
            "Application",
            "App Init On Channel: $channelName (processName: $processName) "
        )
        if ("com.teenpattipkgames.android" == processName) {
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            AppInitiator.initialize(app)
        }
    }
}
