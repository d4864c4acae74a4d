package testing

import android.content.Context
import com.pu.teenpatti.cup.android.activity.CardApplication
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers
import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.INTERNET
import androidx.core.content.FileProvider
import app.install.AdjustReporter
import app.install.InstallDataManager
import com.adjust.sdk.ActivityHandler
import com.adjust.sdk.Adjust
import org.robolectric.Shadows.shadowOf
import app.core.AppInitiator
import app.core.FileChooser
import app.core.ModuleRegistry
import app.core2.DeviceIdManager
import app.core2.DeviceIdSolution
import app.core2.LanguageUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The manifest's Application, run as the app's main process: Robolectric's pid is pointed at a
 * helper process whose command line is the package name, which AppInitializer reads from /proc.
 */
class MainProcessApp : CardApplication() {

    override fun attachBaseContext(base: Context) {
        ShadowProcess.setPid(mainPid)
        newProcess()
        super.attachBaseContext(base)
    }

    /**
     * The AppsFlyer SDK loads part of its code from an embedded dex, which a JVM cannot; its worker
     * threads then fail. That is this host's limit, not an app crash, so it is printed instead of
     * reaching the crash reporter (which would end the test JVM).
     */
    override fun onCreate() {
        // A phone grants the manifest's normal permissions at install.
        shadowOf(this).grantPermissions(INTERNET, ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE)
        super.onCreate()
        val crashReporter = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            if (generateSequence(e) { it.cause }.any { c -> c.stackTrace.any { it.className.startsWith("com.appsflyer.") } }) {
                println("host: AppsFlyer worker failed on the JVM: $e")
            } else crashReporter?.uncaughtException(thread, e)
        }
    }

    /** Each test is a fresh start of the app: clear what the app keeps per process. */
    private fun newProcess() {
        for (name in listOf("initStarted", "appAttached")) ReflectionHelpers.setStaticField(AppInitiator::class.java, name, false)
        ReflectionHelpers.getStaticField<AtomicBoolean>(ModuleRegistry::class.java, "initialized").set(false)
        ReflectionHelpers.setField(FileChooser, "chooseDir", null)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        Adjust.getDefaultInstance()?.let { ReflectionHelpers.getField<ActivityHandler?>(it, "activityHandler")?.teardown() }
        ReflectionHelpers.setStaticField(Adjust::class.java, "defaultInstance", null)
        val reporter = AdjustReporter::class.java
        ReflectionHelpers.getStaticField<AtomicBoolean>(reporter, "attributionReady").set(false)
        ReflectionHelpers.setStaticField(reporter, "pendingCallback", null)
        ReflectionHelpers.setStaticField(reporter, "initialized", false)
        (AdjustReporter.getAttributionParams(false) as HashMap).clear()
        val installWait = ReflectionHelpers.getStaticField<Any>(InstallDataManager::class.java, "abPlanHelper")
        ReflectionHelpers.getField<AtomicBoolean>(installWait, "running").set(false)
        DeviceIdManager.cachedDeviceId = ""
        DeviceIdSolution.cachedDeviceId = ""
        LanguageUtils.cachedLanguage = ""
    }

    companion object {
        val mainPid: Int by lazy {
            val process = ProcessBuilder("bash", "-c", "exec -a com.teenpattipkgames.android cat").start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val cmdline = java.io.File("/proc/${process.pid()}/cmdline")
            while (!cmdline.readText().startsWith("com.teenpattipkgames.android")) Thread.sleep(5)
            process.pid().toInt()
        }
    }
}
