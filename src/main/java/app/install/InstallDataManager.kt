/*
 * Gathers the install referrer and attribution parameters once per install and caches them in
 * ConfigStore so that later launches restore them without fetching. loadInstallData either
 * restores both values from the cache, or merges the referrer and attribution streams. When both
 * streams complete, the observer runs collectInstallData on the main thread. The getters return
 * the two in-memory fields, and the setters change only those fields, never the cache.
 */
package app.install

import android.content.Context
import android.text.TextUtils
import codec.AppContext
import codec.Logger
import app.core2.ConfigStore
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.json.JSONObject

/**
 * 安装数据管理者：汇总 InstallReferrer 与归因数据，并缓存到 ConfigStore。
 */
object InstallDataManager {
    private const val TAG = "InstallReferrerHelper"

    /**
     * The referrer and status keys hold the same strings InstallReferrerHelper writes under, so
     * its cached referrer is read back here.
     */
    internal const val KEY_REFERRER_STATUS = "INSTALL_REFERRER_STATUS"
    internal const val KEY_INSTALL_REFERRER = "INSTALL_REFERRER"
    internal const val KEY_INSTALL_AB_PLAN = "INSTALL_AB_PLAN"
    internal const val KEY_ADJUST_INSTALL_DATA = "ADJUST_INSTALL_DATA"
    internal const val KEY_INSTALL_DATA_SUCCESS = "IS_INSTALL_DATA_SUCCESS"

    private val referrerHelper = InstallReferrerHelper()
    private val abPlanHelper = TimedCallback()

    private var installReferrer: String? = null
    private var installData: JSONObject? = null

    fun loadInstallData(context: Context) {
        val prefs = preferences
        // Only collectInstallData sets this flag, so once a collection has finished the fetch
        // never runs again. On restore, installData stays null when the cached string is empty.
        if (prefs.getBoolean(KEY_INSTALL_DATA_SUCCESS, false)) {
            // 冷启动从缓存恢复
            installReferrer = prefs.getString(KEY_INSTALL_REFERRER)
            val installDataString = prefs.getString(KEY_ADJUST_INSTALL_DATA)
            if (!TextUtils.isEmpty(installDataString)) {
                installData = JSONObject(installDataString)
            }
            return
        }
        // 两路结果合一；完成后收集安装数据
        val sources = ArrayList<Observable<Boolean>>()
        sources.add(referrerHelper.fetchReferrer(context).toObservable())
        sources.add(abPlanHelper.observeResult(context).toObservable())
        // merge completes only after both sources complete. If either source errors, onComplete
        // never runs and nothing is cached, so the next launch tries again.
        Observable.merge(sources)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(InstallDataObserver())
    }

    private fun collectInstallData() {
        installReferrer = referrerHelper.getInstallReferrer()
        val attributionParams = abPlanHelper.getAttributionParams()
        installData = if (attributionParams == null) {
            null
        } else {
            JSONObject().apply {
                // Null values are dropped and other values are stringified, e.g. campaign=3 with
                // adid=null gives {"campaign":"3"}. An empty map gives an empty object, which the
                // length check keeps out of the cache.
                for ((key, value) in attributionParams) {
                    if (value != null) put(key, value.toString())
                }
            }
        }
        if (installData != null && installData!!.length() > 0) {
            preferences.putString(KEY_ADJUST_INSTALL_DATA, installData.toString())
        }
        // The flag is set even when both results came back empty.
        preferences.putBoolean(KEY_INSTALL_DATA_SUCCESS, true)
        Logger.d(TAG, "onGetInstallData: installReferrer=$installReferrer, installData=$installData")
    }

    private val preferences: ConfigStore
        get() = ConfigStore.getInstance(AppContext.getContext())

    private class InstallDataObserver : Observer<Boolean> {
        override fun onSubscribe(d: Disposable) {}
        override fun onNext(t: Boolean) {}
        override fun onError(e: Throwable) {}
        override fun onComplete() {
            collectInstallData()
        }
    }

    fun getInstallData(): JSONObject? = installData

    fun getInstallReferrer(): String? = installReferrer

    fun setInstallData(data: JSONObject?) { installData = data }
    fun setInstallReferrer(referrer: String?) { installReferrer = referrer }
}
