/*
 * Gives the H5 bridge four helpers that share no state. One builds a flat JSON snapshot of app,
 * device and session values. One forwards a page message as a local broadcast. One turns
 * page-supplied options into a web view launch. One wraps a code, message and data object into the
 * envelope handed to a JS callback. Every value is read at call time, so the snapshot reflects the
 * session as it stands when the page asks.
 */
package app.jsbridge

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import app.core.AppBasicInfo
import app.core2.DeviceIdManager
import app.core2.HardwareInfo
import app.core2.LanguageUtils
import app.core2.LocalBroadcaster
import app.core2.NetworkInfo
import app.install.AdjustReporter
import app.login.UserSession
import codec.AppContext
import codec.Logger
import com.pu.teenpatti.cup.android.webview.WebViewLauncher
import com.teenpattipkgames.android.R
import config.CountryInfo
import config.ProductInfo
import org.json.JSONException
import org.json.JSONObject

object JsApiBasic {
    const val TAG = "JsApiBasicImpl"

    /**
     * 收集 app、设备和用户信息, 提供给 h5
     */
    fun buildAppInfo(): JSONObject {
        val result = JSONObject()
        result.put("origin", 1)
        result.put("version", AppBasicInfo.getVersionName())
        result.put("language", LanguageUtils.getAppLanguage())
        result.put("flavor", AppBasicInfo.getChannel())
        result.put("versionCode", AppBasicInfo.getVersionCode())
        result.put("appVersion", AppBasicInfo.getVersionName())
        // Read once so that "systemVersion" and "Platform-Version" always carry the same string.
        val systemVersion = Build.VERSION.RELEASE
        result.put("systemVersion", systemVersion)
        result.put("productID", AppBasicInfo.getProductId())
        result.put("partnerID", AppBasicInfo.getChannel())
        result.put("deviceID", DeviceIdManager.getDeviceId())
        result.put("tpDeviceID", DeviceIdManager.getUniquePseudoId())
        // The channel is written under three keys ("flavor", "partnerID", "Channel"), so all three
        // always match.
        result.put("Channel", AppBasicInfo.getChannel())
        val subChannel = AppBasicInfo.getSubChannel()
        // SubChannel is omitted when empty, so the page sees no key rather than an empty string.
        if (!TextUtils.isEmpty(subChannel)) {
            result.put("SubChannel", subChannel)
        }
        result.put("Device-Language", LanguageUtils.getAppLanguage())
        result.put("app_name", AppContext.getContext().resources.getString(R.string.app_name))
        result.put("phone_brand", Build.BRAND)
        result.put("country_code", CountryInfo.getCountryCode())
        // In org.json, putting a null value removes the key, so any session value returned as null
        // is simply absent from the result.
        result.put("login_token", UserSession.getToken())
        result.put("userId", UserSession.getUserId())
        result.put("signature_key", UserSession.getSignatureKey())
        result.put("Package-Name", AppContext.getApplication().packageName)
        result.put("App-Type", "android")
        // Converted to a string so the page gets text whatever numeric type the id has.
        result.put("Account-Id", ProductInfo.getAccountAppId().toString())
        result.put("Mobile-Type", "android")
        result.put("Platform-Version", systemVersion)
        result.put("Phone-Model", Build.MODEL)
        result.put("Client-Ip", NetworkInfo.getClientIp(AppContext.getApplication()))
        result.put("IMEI", HardwareInfo.getImei(AppContext.getContext()))

        // Both advertising ids follow the same rule as SubChannel: added only when non-empty.
        val adjustId = AdjustReporter.getAdid()
        if (!TextUtils.isEmpty(adjustId)) {
            result.put("Adjust-Id", adjustId)
        }
        val googleAdId = AdjustReporter.getGoogleAdId()
        if (!TextUtils.isEmpty(googleAdId)) {
            result.put("Adjust-GoogleAdId", googleAdId)
        }
        return result
    }

    /**
     * h5 游戏  postEvent 信息
     *
     * @param msg 信息
     */
    fun postBridgeMessage(msg: Any?) {
        // A null msg or an empty toString result sends nothing. Any other object is sent as its
        // toString text, e.g. a JSONObject as its JSON.
        val msgString = msg?.toString()
        if (TextUtils.isEmpty(msgString)) {
            return
        }

        val bundle = Bundle(9)
        bundle.putString("data", msgString)
        LocalBroadcaster.sendBroadcast("com.pu.teenpatti.cup.android.android.core.ACTION_POST_BRIDGE_MESSAGE", bundle)
    }

    /**
     * 打开网页页面
     *
     * @param context context
     * @param params params
     */
    fun openWebBrowser(context: Context, params: JSONObject?) {
        // Null params are ignored, so nothing is opened.
        if (params == null) {
            return
        }
        //标题
        val title = params.optString("title")
        val url = params.optString("url")
        //打开方式
        val openType = params.optInt("openType")
        //打开浏览器的来源
        var from = params.optString("from")
        // Logged before the fallback, so the log shows the raw value as the page sent it.
        Logger.log(TAG, "from$from")
        // A page that omits "from" is treated as "browser".
        if (TextUtils.isEmpty(from)) {
            from = "browser"
        }
        val extraData = params.optString("extra_data")
        //设置标题栏背景色
        val bgColor = params.optString("bgColor")
        //打开链接
        WebViewLauncher.open(
            context, openType, WebParams(url).setTitle(title).setFrom(from).setExtraData(extraData).setBgColor(bgColor)
        )
    }

    /**
     * 发送数据回调到h5
     */
    fun sendCallbackToH5(handler: JsCallback<JSONObject>, code: Int, msg: String, data: JSONObject?) {
        // If building the envelope throws JSONException, the stack trace is printed and the
        // handler is not completed.
        try {
            val obj = JSONObject()
            obj.put("code", code)
            obj.put("message", msg)
            // A null data removes the key, so the envelope then holds only code and message.
            obj.put("data", data)
            //发送数据回调到h5
            Logger.log("sendToH5CallBack:", obj.toString())
            handler.complete(obj)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
