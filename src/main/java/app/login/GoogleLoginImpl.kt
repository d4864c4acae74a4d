/*
 * Runs Google sign-in through a web login page opened for a result, and turns the returned Intent
 * into a JSON result for the stored callback. startLogin keeps the callback and starts
 * WebLoginActivity. The host's onActivityResult must be routed here, where REQUEST_CODE picks out
 * this flow and handleResult reports through LoginResultBuilder.
 */
package app.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import app.core2.UriUtil
import app.jsbridge.WebConfig
import com.pu.teenpatti.cup.android.activity.WebLoginActivity
import config.AppConfig
import codec.Logger
import org.json.JSONObject

/**
 * Google 登录：打开网页登录页，并把登录结果回传给回调。
 */
object GoogleLoginImpl {

    const val TAG: String = "GoogleLoginImpl"

    const val URL_CONFIG_KEY: String = "TP_H5_URL_VB_GOOGLE_LOGIN"
    private const val LOGIN_URL: String =
        "https://m-web.site.example/pages/login-v2/index/index.html?onlygoogle=1&autoclick=google&hidecontent=0"
    private const val REQUEST_CODE: Int = 19527

    private var resultCallback: ResultCallback? = null

    /**
     * The configured URL, or the AppConfig value as its fallback, gets the Google-only query
     * appended. When both are empty, LOGIN_URL already carries the same query.
     */
    fun getUrl(): String {
        val fallback = AppConfig.getInstance().getString(URL_CONFIG_KEY)
        val url = WebConfig.getConfigString("web_url_india_login", fallback)
        return if (!TextUtils.isEmpty(url)) {
            UriUtil.appendQueryString(url, "onlygoogle=1&autoclick=google&hidecontent=0")
        } else {
            LOGIN_URL
        }
    }

    private fun handleResult(resultCode: Int, intent: Intent?) {
        // Success needs RESULT_OK plus a non-empty token extra; anything else counts as failure.
        val hasUserInfo = intent != null &&
                !TextUtils.isEmpty(intent.getStringExtra("token")) &&
                intent.extras != null
        if (resultCode == Activity.RESULT_OK && hasUserInfo) {
            notifySuccess(intent!!.extras!!)
        } else {
            notifyFailure("Error: $resultCode", resultCode == Activity.RESULT_CANCELED)
        }
    }

    private fun notifyFailure(msg: String, isCancel: Boolean) {
        Logger.d(TAG, "onLoginFailure msg=$msg")
        val builder = LoginResultBuilder()
        // A cancel gives code 4 and other failures give 1, e.g. RESULT_CANCELED (0) yields code 4
        // with msg "Error: 0".
        builder.put("code", if (isCancel) 4 else 1)
        builder.put("msg", msg)
        resultCallback?.onResult(builder.getData())
    }

    private fun notifySuccess(bundle: Bundle) {
        Logger.d(TAG, "onLoginSuccess")
        val builder = LoginResultBuilder()
        builder.put("category", "vb-google")
        builder.put("code", 0)
        // Every extra is copied under its own key, so extras named category or code replace the
        // values set above. Extras that fail to store are skipped.
        for (key in bundle.keySet()) {
            val value = bundle.getSerializable(key)
            try {
                builder.put(key, value)
            } catch (e: Exception) {
                // 忽略
            }
        }
        // user_id comes from the uid extra and is 0 when absent. token is written last, so it is
        // always a string.
        builder.putUserId(bundle.getLong("uid", 0))
        builder.put("token", bundle.getString("token", ""))
        resultCallback?.onResult(builder.getData())
    }

    fun startLogin(activity: Activity, params: JSONObject?, callback: ResultCallback?): Boolean {
        resultCallback = callback
        val options = Bundle(9)

        val intent = WebLoginActivity.createIntent(activity, getUrl(), options)
        intent.putExtra("is_landscape", true)
        activity.startActivityForResult(intent, REQUEST_CODE)
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == REQUEST_CODE) {
            handleResult(resultCode, intent)
        }
    }
}
