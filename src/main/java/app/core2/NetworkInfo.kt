/*
 * Answers two network questions: the device's local IPv4 address, found by walking its network
 * interfaces, and whether the active connection is up.
 */
package app.core2

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkInfo {

    /**
     * The first non-loopback IPv4 address of this device, "" when none.
     */
    @JvmStatic
    fun getClientIp(context: Context): String {
        // Any exception while listing interfaces or addresses is swallowed and falls through to
        // the "" result.
        try {
            for (nif in NetworkInterface.getNetworkInterfaces()) {
                for (address in nif.inetAddresses) {
                    if (!address.isLoopbackAddress && address is Inet4Address) return address.hostAddress ?: ""
                }
            }
        } catch (e: Exception) {
        }
        return ""
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which compares unequal to true and so returns false.
        return cm.activeNetworkInfo?.isConnected == true
    }
}
