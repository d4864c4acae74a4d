/*
 * Runs emulator and virtual-app detection and hands a JSON verdict to a JavaScript-bridge
 * callback. requestResult answers at once from the cached result. Otherwise it stores the callback
 * and starts both checks on the IO scheduler. When both finish, reportResult builds the verdict
 * from the detectors' own state, caches it and posts delivery to the main thread.
 */
package app.security

import android.annotation.SuppressLint
import android.content.Context
import app.core2.DeviceIdManager
import app.core2.MainThreadHandler
import app.jsbridge.JsCallback
import codec.Logger
import androidx.annotation.Nullable
import io.reactivex.Observable
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

object AntiCheatChecker {
    const val TAG = "AntiCheatChecker"
    private var cachedResult: JSONObject? = null
    private val emulatorDetector = EmulatorDetector.getInstance()
    private val virtualAppDetector = VirtualAppDetector.getInstance()
    private var pendingCallback: JsCallback<JSONObject>? = null

    fun init(@Nullable context: Context?) {
        emulatorDetector.init(context)
        virtualAppDetector.init(context)
    }

    @SuppressLint("CheckResult")
    fun requestResult(@Nullable context: Context?, @Nullable callback: JsCallback<JSONObject>?) {
        cachedResult?.let {
            callback?.complete(it)
            return
        }
        // Only one callback is held, so a second request made before the checks finish replaces
        // the first, and the first never completes.
        pendingCallback = callback
        virtualAppDetector.startDetect(context)
        // Each branch turns a timeout, an error or an empty stream into false, so a silent or
        // failing detector cannot stall the merged stream.
        val emulatorCheck = emulatorDetector.checkEmulator()
            .timeout(5, TimeUnit.SECONDS)
            .onErrorResumeNext(Observable.just(false))
            .switchIfEmpty(Observable.just(false))
        val virtualAppCheck = virtualAppDetector.getCheckResult()
            .map { true }
            .timeout(5, TimeUnit.SECONDS)
            .onErrorResumeNext(Observable.just(false))
            .switchIfEmpty(Observable.just(false))

        // Emitted values and errors are ignored and only completion matters, because reportResult
        // reads the detectors directly rather than these booleans.
        Observable.merge(emulatorCheck, virtualAppCheck)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                Functions.emptyConsumer(),
                Functions.emptyConsumer()
            ) { reportResult() }
    }

    fun reportResult() {
        Logger.log(TAG, "antiCheatCheck onReportResult()")
        val result = JSONObject()
        val deviceInfo = DeviceInfo.deviceInfo
        val virtualInfo = virtualAppDetector.virtualInfo
        // deviceInfo builds a fresh object on each access, so the virtual-app entries added here
        // do not carry into later reports.
        for ((key, value) in virtualInfo) {
            try {
                deviceInfo.put(key, value)
            } catch (ignored: JSONException) {
            }
        }
        val deviceId = DeviceIdManager.getUniquePseudoId()
        val guid = virtualAppDetector.guid ?: ""
        try {
            result.put("is_emulator", emulatorDetector.emulator())
            result.put("is_virtual_app", virtualAppDetector.virtualApp())
            result.put("app_guid", guid)
            result.put("app_device_id", deviceId)
            deviceInfo.put("app_guid", guid)
            result.put("extras", deviceInfo)
        } catch (ignored: JSONException) {
        }
        Logger.log(TAG, "antiCheatCheck result: $result")
        // Caching here makes every later requestResult complete synchronously with this same
        // object.
        cachedResult = result
        MainThreadHandler.post { deliverResult(result) }
    }

    private fun deliverResult(result: JSONObject) {
        pendingCallback?.complete(result)
        pendingCallback = null
    }
}
