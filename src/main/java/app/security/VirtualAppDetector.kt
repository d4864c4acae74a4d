package app.security

import android.content.Context
import app.core2.ConfigStore
import app.core2.PackageUtil
import io.reactivex.Observable
import java.io.File
import java.util.UUID

/**
 * 多开/虚拟空间检测：AntiCheatChecker 的 virtualAppDetector.
 *
 * The app counts as run inside a virtual app when its data directory is not the system's own
 * (/data/data/<pkg>, /data/user[_de]/<n>/<pkg> or /mnt/expand/<uuid>/user[_de]/<n>/<pkg>), when a known
 * clone host is mapped into this process (/proc/self/maps), or when such a host is installed.
 * Under Robolectric the data directory is a temporary folder on the host machine, so the verdict
 * there is true until a test gives ApplicationInfo.dataDir a system path.
 */
object VirtualAppDetector {

    private const val KEY_GUID = "APP_GUID"
    private val HOST_PACKAGES = listOf(
        "com.lbe.parallel.intl", "com.parallel.space.lite", "com.ludashi.dualspace",
        "com.excelliance.dualaid", "io.va.exposed", "io.virtualapp", "com.bly.dkplat"
    )

    private var appContext: Context? = null
    private var checkResult: Observable<Map<String, Any?>> = Observable.empty()
    @Volatile
    private var isVirtualApp = false

    /**
     * What the last detection found: the data directory and the clone hosts seen in the process
     * and among the installed packages (comma-separated). Empty before the first detection.
     */
    @Volatile
    var virtualInfo: Map<String, Any?> = emptyMap()
        private set

    /**
     * A random UUID made on the first init of this install and kept in ConfigStore, so every clone
     * of the app has its own. Null until init has had a context.
     */
    var guid: String? = null
        private set

    @JvmStatic
    fun getInstance(): VirtualAppDetector = this

    fun init(context: Context?) {
        val ctx = context?.applicationContext ?: return
        appContext = ctx
        val store = ConfigStore.getInstance(ctx)
        guid = store.getString(KEY_GUID).ifEmpty { UUID.randomUUID().toString().also { store.putString(KEY_GUID, it) } }
    }

    /**
     * Sets up the detection that [getCheckResult] runs when subscribed. Without any context the
     * result stays empty.
     */
    fun startDetect(context: Context?) {
        val ctx = context?.applicationContext ?: appContext ?: return
        checkResult = Observable.fromCallable { detect(ctx) }
    }

    fun getCheckResult(): Observable<Map<String, Any?>> = checkResult

    fun virtualApp(): Boolean = isVirtualApp

    private fun detect(context: Context): Map<String, Any?> {
        val pkg = context.packageName
        val dataDir = context.applicationInfo.dataDir ?: ""
        val systemDir = Regex("^(/data/data|(/data|/mnt/expand/[^/]+)/user(_de)?/\\d+)/${Regex.escape(pkg)}/?$")
        val inProcess = try {
            File("/proc/self/maps").useLines { lines -> lines.flatMap { line -> HOST_PACKAGES.filter { line.contains("/$it") } }.toSet() }
        } catch (e: Exception) {
            emptySet()
        }
        val installed = HOST_PACKAGES.filter { PackageUtil.isInstalled(context, it) }
        val info = mapOf(
            "virtual_data_dir" to dataDir,
            "virtual_process_hosts" to inProcess.joinToString(","),
            "virtual_installed_hosts" to installed.joinToString(",")
        )
        virtualInfo = info
        isVirtualApp = !systemDir.matches(dataDir) || inProcess.isNotEmpty() || installed.isNotEmpty()
        return info
    }
}
