/*
 * Obtains the Play install referrer through InstallReferrerClient and caches the referrer and a
 * connection status in ConfigStore, so that later requests are answered from the cache.
 * fetchReferrer wraps the callback flow in a Single. requestReferrer either answers at once from a
 * cached status, or posts a three-second timeout and opens a connection. notifyCallback is the
 * single exit: it cancels the timeout and fires the stored callback, then clears it, so the
 * timeout and the connection result fire it at most once.
 */
package app.install

import android.content.Context
import android.text.TextUtils
import codec.AppContext
import codec.Logger
import app.core2.ConfigStore
import app.core2.MainThreadHandler
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.atomic.AtomicBoolean

/**
 * InstallReferrer 工具类
 */
class InstallReferrerHelper {

    interface ReferrerCallback {
        fun onReferrerReceived(referrer: String?)
    }

    private lateinit var referrerClient: InstallReferrerClient
    private var callback: ReferrerCallback? = null
    /**
     * Stops a second connection from opening while one is pending. It is cleared when setup
     * finishes or the service disconnects.
     */
    private val isRequesting = AtomicBoolean(false)

    private val timeoutRunnable = Runnable {
        // A null callback means notifyCallback already ran, so the timeout does nothing.
        if (callback != null) {
            notifyCallback()
        }
    }

    /**
     * Rx 风格：取回 Install Referrer（成功/失败/超时）后发出结果，调度到主线程。
     */
    fun fetchReferrer(context: Context): Single<Boolean> {
        // The Single always emits true, whether or not a referrer was stored, so callers learn
        // only that the request ended. subscribeOn runs this block on the main thread, the same
        // thread the timeout is posted to.
        return Single.create<Boolean> { emitter ->
            requestReferrer(context, object : ReferrerCallback {
                override fun onReferrerReceived(referrer: String?) {
                    emitter.onSuccess(true)
                }
            })
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * 命令式回调：已有缓存状态时直接通知，否则连接 InstallReferrer 服务。
     */
    private fun requestReferrer(context: Context, callback: ReferrerCallback) {
        // A later call replaces any callback still waiting from an earlier one.
        this.callback = callback

        val prefs = getPreferences()
        val status = prefs.getString(KEY_REFERRER_STATUS)
        // Any stored status (OK, NOT_SUPPORTED or UNAVAILABLE) ends the request at once. The
        // service is therefore contacted only until one of these outcomes has been saved.
        if (!TextUtils.isEmpty(status)) {
            notifyCallback()
            return
        }

        // 3 秒超时，防止永远等不到
        MainThreadHandler.getHandler().postDelayed(timeoutRunnable, 3000L)

        if (isRequesting.get()) {
            return
        }
        isRequesting.set(true)

        referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                Logger.d(TAG, "onInstallReferrerSetupFinished: responseCode = $responseCode")
                // Other response codes save no status, so a later request retries. An exception
                // while reading the referrer also leaves nothing saved, though the connection is
                // still ended.
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            val response = referrerClient.installReferrer
                            saveReferrer(response.installReferrer)
                        } catch (ignored: Exception) {
                        }
                        try {
                            referrerClient.endConnection()
                        } catch (ignored: Exception) {
                        }
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        saveReferrerStatus("NOT_SUPPORTED")
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        saveReferrerStatus("UNAVAILABLE")
                    }
                }
                isRequesting.set(false)
                notifyCallback()
            }

            override fun onInstallReferrerServiceDisconnected() {
                // Only the flag is reset here; the waiting callback is answered by the timeout.
                isRequesting.set(false)
            }
        })
    }

    /**
     * 取消超时，并把缓存中的 InstallReferrer 通知给回调
     */
    private fun notifyCallback() {
        MainThreadHandler.getHandler().removeCallbacks(timeoutRunnable)

        val prefs = getPreferences()
        val status = prefs.getString(KEY_REFERRER_STATUS)
        val installReferrer = prefs.getString(KEY_INSTALL_REFERRER)
        Logger.d(TAG, "requestInstallReferrerCallback: status = $status, installReferrer = '$installReferrer'")

        // The value passed is the cached referrer, which is null or empty when no OK result was
        // ever saved.
        callback?.onReferrerReceived(installReferrer)
        callback = null
    }

    /**
     * 从缓存中获取 InstallReferrer
     */
    fun getInstallReferrer(): String {
        val prefs = getPreferences()
        return prefs.getString(KEY_INSTALL_REFERRER)
    }

    private fun saveReferrer(installReferrer: String?) {
        val prefs = getPreferences()
        prefs.putString(KEY_REFERRER_STATUS, "OK")
        prefs.putString(KEY_INSTALL_REFERRER, installReferrer)
        Logger.d(TAG, "saveInstallReferrer: installReferrer = '$installReferrer'")
    }

    private fun saveReferrerStatus(status: String) {
        getPreferences().putString(KEY_REFERRER_STATUS, status)
    }

    private fun getPreferences(): ConfigStore {
        return ConfigStore.getInstance(AppContext.getContext())
    }

    companion object {
        private const val TAG = "InstallReferrerHelper"
        private const val KEY_REFERRER_STATUS = "INSTALL_REFERRER_STATUS"
        private const val KEY_INSTALL_REFERRER = "INSTALL_REFERRER"
    }
}
