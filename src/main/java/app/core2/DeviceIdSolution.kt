/*
 * Builds an ID of the form HW_ plus an uppercase UUID and keeps it in a text file under the app's
 * external files directory, so later runs read back the same value. getOrCreateDeviceId caches the
 * ID in memory. readOrCreateHwId reads the file and writes a new ID when the content is empty or
 * lacks the HW_ prefix at the start. generateHwId derives the UUID from build-field digits and the
 * serial number, which falls back to ANDROID_ID.
 */
package app.core2

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import codec.AppContext
import codec.FileUtils
import codec.Logger
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * with serial and id
 *  */
object DeviceIdSolution {

    var cachedDeviceId = ""
    const val TAG = "TPDeviceIdSolution"

    @JvmStatic
    fun getOrCreateDeviceId(): String {
        // Only a call made while the cache is empty touches the file; later calls reuse the stored
        // result.
        if (TextUtils.isEmpty(cachedDeviceId)) {
            val result = readOrCreateHwId()
            cachedDeviceId = result
        }
        return cachedDeviceId
    }

    fun generateHwId(): String {
        return HW_PREFIX + getUniquePseudoId(getBaseContext())
    }

    /**
     * 获取设备 ANDROID_ID
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String? {
        val androidId: String? =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        Logger.log(TAG, "getAndroidId() androidId=" + androidId)
        return androidId
    }

    /**
     * 获取设备硬件信息，拼接成短 ID
     */
    fun getDevIdShort(): String {
        // Each build field adds one digit, its length mod 10, around fixed digits, so the result
        // is always 9 characters; for example, a BRAND of length 12 adds 2.
        val m: String = "35" +
                Build.BOARD.length % 10 + Build.BRAND.length % 10 +
                "9" +
                Build.DEVICE.length % 10 + Build.MANUFACTURER.length % 10 +
                Build.MODEL.length % 10 + Build.PRODUCT.length % 10
        Logger.log(TAG, "getDevIDShort devIDShort $m")
        return m
    }

    /**
     * 获取设备序列号
     */
    @SuppressLint("MissingPermission")
    fun getDevSerial(context: Context): String {
        var serial: String? = getSerialNumber()
        // An "unknown" serial and an empty one both fall back to ANDROID_ID, which may itself be
        // null; that case returns an empty string below.
        if ("unknown".equals(serial, ignoreCase = true) || TextUtils.isEmpty(serial)) {
            serial = getAndroidId(context)
        }
        Logger.log(TAG, "getDevSerial() serial=$serial")
        if (serial == null) return ""
        return serial
    }

    fun getHwFilePath() : String {
        val context = getBaseContext()
        val externalDir = context.getExternalFilesDir(".hwdevice")
        // When external storage is unavailable there is no directory, and an empty path is
        // returned.
        if (externalDir == null) return ""
        if (!externalDir.exists()) {
            externalDir.mkdirs()
        }
        val filePathStr = externalDir.absolutePath + File.separator + "hwdevice.txt"
        val filePath = File(filePathStr)
        if (!filePath.exists()) {
            try {
                filePath.createNewFile()
            } catch (e: Exception) { }
        }
        return filePathStr
    }

    fun readOrCreateHwId(): String {
        val filePathStr = getHwFilePath()
        val hwStr = FileUtils.readFile(File(filePathStr), "UTF-8")
        if (!TextUtils.isEmpty(hwStr)) {
            val topPrefixIndex = hwStr.indexOf(HW_PREFIX)
            // indexOf returns 0 only when the text starts with HW_; any other content, including a
            // -1 for no match, is overwritten with a new ID.
            if (topPrefixIndex != 0) {
                val hwId = generateHwId()
                FileUtils.writeFile(filePathStr, hwId, false)
                return hwId
            }
        } else {
            val hwId = generateHwId()
            FileUtils.writeFile(filePathStr, hwId, false)
            return hwId
        }
        return hwStr
    }

    @SuppressLint("MissingPermission")
    fun getSerialNumber(): String {
        var serial = ""
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial()
                Logger.log(TAG, "getDevSerial getSerial $serial")
            } else {
                // Below API 26 the SERIAL field is read through reflection; any exception, such as
                // a denied getSerial on newer APIs, yields an empty string.
                serial = Build::class.java.getField("SERIAL").get(null).toString()
                Logger.log(TAG, "getDevSerial getField $serial")
            }
        } catch (e: Exception) {
            serial = ""
            Logger.log(TAG, "getDevSerial Exception e=" + e.message)
        }
        return serial
    }

    /**
     * 获取设备UUID
     */
    @SuppressLint("MissingPermission")
    fun getUniquePseudoId(context: Context): String {
        Logger.log(TAG, "getUniquePseudoID()")
        val devIdShort: String = getDevIdShort()
        val serial: String = getDevSerial(context)
        // The two hash codes become the UUID's high and low bits, so the same build fields and
        // serial give the same UUID on every call.
        val uuid =
            UUID(devIdShort.hashCode().toLong(), serial.hashCode().toLong()).toString()
                .uppercase(Locale.ENGLISH)
        Logger.log(TAG, "getUniquePseudoID() uuid=$uuid devIDShort=$devIdShort serial=$serial")
        return uuid
    }

    fun getBaseContext() : Context {
        return AppContext.getBaseContext()
    }

    const val HW_PREFIX = "HW_"

}
