/*
 * Keeps the device's advertising ID in memory: fetchAsync hands fetchAdId to MainThreadHandler,
 * which stores the ID or logs the failure.
 */
package app.install

import app.core2.MainThreadHandler
import codec.AppContext
import codec.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Google Advertising ID 获取。
 */
object AdIdFetcher {
    const val TAG = "GoogleAdId"

    /**
     * Empty until a fetch succeeds or setAdId is called; a null ID from the client also leaves it
     * empty.
     */
    private var adId = ""

    fun fetchAsync() {
        MainThreadHandler.execute { fetchAdId() }
    }

    fun getAdId(): String = adId

    private fun fetchAdId() {
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getApplicationContext())
            adId = info.id ?: ""
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    fun setAdId(value: String) {
        adId = value
    }
}
