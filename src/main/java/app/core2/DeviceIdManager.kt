/*
 * Returns a device ID that stays the same across calls. It checks an in-memory cache first, then a
 * ConfigStore entry, and otherwise hashes ANDROID_ID or, when that is empty, a random UUID, then
 * saves the result. The remaining methods only forward to DeviceIdSolution.
 */
package app.core2

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import codec.AppContext
import config.AppConfig
import java.util.UUID

object DeviceIdManager {

    val deviceIdKey = AppConfig.keyPrefix + "hdid"

    /**
     * 获取设备 ID
     * @return
     */
    @JvmStatic
    fun getDeviceId(): String {
        // cachedDeviceId starts empty, so a first call reads ConfigStore, and later calls return
        // without any storage access.
        if (!TextUtils.isEmpty(cachedDeviceId)) return cachedDeviceId
        val context = AppContext.getContext()
        var deviceID = ConfigStore.getInstance(AppContext.getContext()).getString(deviceIdKey)
        if (TextUtils.isEmpty(deviceID)) {
            // 设备唯一id
            val androidId = getAndroidId(context)
            if (!TextUtils.isEmpty(androidId)) {
                deviceID = HashUtils.hash(androidId!!)
            } else {
                // With no ANDROID_ID the value is random, so it stays stable only while the stored
                // entry survives.
                val random = UUID.randomUUID().toString()
                deviceID = HashUtils.hash(random)
            }
            ConfigStore.getInstance(AppContext.getContext()).putString(deviceIdKey, deviceID)
        }
        cachedDeviceId = deviceID
        return cachedDeviceId
    }

    @JvmStatic
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String? {
        return DeviceIdSolution.getAndroidId(context)
    }

    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getSerial(): String {
        return DeviceIdSolution.getSerialNumber()
    }

    // generate pesudo unique id
    @JvmStatic
    fun getUniquePseudoId(): String {
        return DeviceIdSolution.getOrCreateDeviceId()
    }

    var cachedDeviceId: String = ""
}
