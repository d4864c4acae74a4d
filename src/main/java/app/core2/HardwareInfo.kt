/*
 * Reads device facts from system services and Build: IMEI, hardware name, total and available RAM,
 * and Wi-Fi MAC. The IMEI and MAC readers turn any exception into "", while the RAM readers each
 * query ActivityManager afresh.
 */
package app.core2

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

/**
 * Device facts; what the device refuses (a missing permission) gives "".
 */
object HardwareInfo {

    @JvmStatic
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getImei(context: Context): String = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).imei ?: ""
    } catch (e: Exception) {
        ""
    }

    @JvmStatic
    fun getCpu(): String = Build.HARDWARE

    /**
     * Fills a new MemoryInfo in place; getRam and getResidualRam each call this, so two calls can
     * see different snapshots.
     */
    private fun memoryInfo(context: Context) = ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }

    @JvmStatic
    fun getRam(context: Context): Long = memoryInfo(context).totalMem

    @JvmStatic
    fun getResidualRam(context: Context): Long = memoryInfo(context).availMem

    @JvmStatic
    @SuppressLint("HardwareIds")
    fun getMac(context: Context): String = try {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.macAddress ?: ""
    } catch (e: Exception) {
        ""
    }
}
