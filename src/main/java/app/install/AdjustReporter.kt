/*
 * Wraps the Adjust SDK for attribution. init configures and starts it, updates arrive through
 * onAttributionChanged, and callers read the cached map or wait with whenAttributed. The public
 * queries check initialized, so when init returned early on a missing key they yield empty values
 * and whenAttributed drops its callback. The Google ad ID is fetched asynchronously and cached in
 * googleAdId.
 */
package app.install

import android.content.Context
import android.text.TextUtils
import codec.AppContext
import codec.Logger
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Adjust 归因追踪。
 */
object AdjustReporter {
    const val TAG = "AdjustReportImplKt"

    /**
     * Becomes true on the first attribution callback and is never reset.
     */
    private val attributionReady = AtomicBoolean(false)
    /**
     * Holds only one waiter; a later whenAttributed call replaces an earlier pending callback.
     */
    private var pendingCallback: Runnable? = null
    private var initialized = false
    private val attributionParams = HashMap<String, Any>()
    private var googleAdId: String? = null
    private var googleAdIdReady = false

    fun init(ctx: Context?, sandbox: Boolean, adjustKey: String?) {
        Logger.debug(TAG, "isSandbox=$sandbox appToken=$adjustKey")
        // Returning here leaves initialized false, which turns the lifecycle and query methods
        // into no-ops.
        if (adjustKey.isNullOrEmpty()) return

        val config = AdjustConfig(ctx, adjustKey, if (sandbox) "sandbox" else "production")
        config.setUrlStrategy("url_strategy_china")
        if (sandbox) config.setLogLevel(LogLevel.VERBOSE)
        config.setOnAttributionChangedListener(OnAttributionChangedListener { attribution ->
            onAttributionChanged(attribution)
        })
        Adjust.onCreate(config)
        Adjust.getGoogleAdId(ctx) { id -> onGoogleAdIdFetched(id) }
        // Set only after Adjust.onCreate, so guarded calls never reach Adjust before it is
        // created.
        initialized = true
    }

    fun whenAttributed(cb: Runnable?) {
        if (!initialized) return
        // Both branches store the current snapshot, so the map fills even before attribution
        // completes.
        if (isAttributed()) {
            storeAttribution(Adjust.getAttribution())
            cb?.run()
        } else {
            storeAttribution(Adjust.getAttribution())
            pendingCallback = cb
        }
    }

    fun isAttributed(): Boolean = attributionReady.get()

    fun getAdid(): String? {
        if (!initialized) return ""
        // May be null once initialized, unlike the empty string returned before init.
        return Adjust.getAdid()
    }

    fun getAttributionParams(sync: Boolean): Map<String, Any> {
        if (sync && initialized) {
            storeAttribution(Adjust.getAttribution())
        }
        // Returns the shared map itself, so later storeAttribution calls change what the caller
        // holds.
        return attributionParams
    }

    fun isInitialized(): Boolean = initialized

    fun onResume(ctx: Context?) {
        if (!initialized) return
        Adjust.onResume()
    }

    fun onPause(ctx: Context?) {
        if (!initialized) return
        Adjust.onPause()
    }

    fun getGoogleAdId(): String {
        if (!TextUtils.isEmpty(googleAdId)) return googleAdId!!
        // Issues at most one fetch from here: the flag is set right after the request, so later
        // calls just read the field.
        if (!googleAdIdReady) {
            Adjust.getGoogleAdId(AppContext.getContext()) { id -> setGoogleAdId(id) }
            googleAdIdReady = true
        }
        // Reached only when no non-empty ID is cached, so the result is empty whether or not init
        // ran.
        if (!initialized) return ""
        return googleAdId ?: ""
    }

    private fun onAttributionChanged(attribution: AdjustAttribution?) {
        storeAttribution(attribution)
        attributionReady.set(true)
        // The pending callback runs once and is cleared; later attribution changes only refresh
        // the map.
        pendingCallback?.let { it.run(); pendingCallback = null }
    }

    private fun onGoogleAdIdFetched(adid: String?) {
        googleAdIdReady = true
        setGoogleAdId(adid)
    }

    fun setGoogleAdId(adid: String?) {
        googleAdIdReady = true
        googleAdId = adid
    }

    fun storeAttribution(attribution: AdjustAttribution?) {
        // A null attribution keeps the previous values; otherwise all eleven keys are overwritten,
        // even with null fields.
        if (attribution == null) return
        attributionParams["tracker_token"] = attribution.trackerToken
        attributionParams["tracker_name"] = attribution.trackerName
        attributionParams["network"] = attribution.network
        attributionParams["campaign"] = attribution.campaign
        attributionParams["adgroup"] = attribution.adgroup
        attributionParams["creative"] = attribution.creative
        attributionParams["click_label"] = attribution.clickLabel
        attributionParams["cost_type"] = attribution.costType
        attributionParams["cost_amount"] = attribution.costAmount
        attributionParams["cost_currency"] = attribution.costCurrency
        attributionParams["adid"] = attribution.adid
    }
}
