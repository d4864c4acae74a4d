/*
 * Builds JSON snapshots of build properties and device identifiers for the anti-cheat report. Each
 * getter creates a new object on every access.
 */
package app.security

import android.os.Build
import app.core2.DeviceIdManager
import app.core2.HardwareInfo
import codec.AppContext
import org.json.JSONObject

object DeviceInfo {

    //Returns Build Information of a device and their details

    val buildInfo: JSONObject
        get() {
            val data = JSONObject()
            // Exceptions are swallowed, so the object keeps whatever keys were added before the
            // failure.
            try {
                data.put("build_fingerprint", Build.FINGERPRINT)
                data.put("build_model", Build.MODEL)
                data.put("build_manufacturer", Build.MANUFACTURER)
                data.put("build_brand", Build.BRAND)
                data.put("build_device", Build.DEVICE)
                data.put("build_product", Build.PRODUCT)
            } catch (ignored: Exception) {
            }
            return data
        }
    val deviceInfo: JSONObject
        get() {
            val context = AppContext.getContext()
            val data = buildInfo
            val deviceId = DeviceIdManager.getUniquePseudoId()
            // All puts share one try, so one failure skips the rest. If getImei throws, imei,
            // build_serial, android_id and android_version are all missing, while app_device_id
            // stays.
            try {
                data.put("app_device_id", deviceId)
                data.put("imei", HardwareInfo.getImei(context))
                data.put("build_serial", DeviceIdManager.getSerial())
                data.put("android_id", DeviceIdManager.getAndroidId(context))
                data.put("android_version", Build.VERSION.RELEASE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return data
        }
}
