package app.security

import android.content.Context
import android.os.Build
import io.reactivex.Observable
import java.io.File
import java.util.Locale

/**
 * 模拟器检测：AntiCheatChecker 的 emulatorDetector。
 *
 * The verdict comes from the device's build properties (the markers of the SDK emulator,
 * Genymotion and VirtualBox images) and from the qemu device files those images carry. Under
 * Robolectric every Build field is "robolectric" and no such file exists, so the verdict is false.
 */
object EmulatorDetector {

    private val MARKERS = listOf("generic", "sdk_gphone", "google_sdk", "emulator", "goldfish", "ranchu", "vbox", "genymotion")
    private val QEMU_FILES = listOf("/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud", "/system/bin/qemu-props")

    /**
     * False until a check has finished.
     */
    @Volatile
    private var isEmulator = false

    @JvmStatic
    fun getInstance(): EmulatorDetector = this

    /**
     * The check reads only build properties and files, so the context is not kept.
     */
    fun init(context: Context?) {}

    /**
     * Emits the verdict once, computed on the subscribing thread, and keeps it for [emulator].
     */
    fun checkEmulator(): Observable<Boolean> = Observable.fromCallable {
        val fields = listOf(Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.BRAND, Build.DEVICE, Build.PRODUCT, Build.HARDWARE)
            .map { (it ?: "").lowercase(Locale.ENGLISH) }
        // "sdk" alone or as "sdk_..." is the product of the SDK emulator images.
        val product = fields[5]
        val result = fields.any { field -> MARKERS.any { field.contains(it) } } ||
            product == "sdk" || product.startsWith("sdk_") ||
            QEMU_FILES.any { File(it).exists() }
        isEmulator = result
        result
    }

    fun emulator(): Boolean = isEmulator
}
