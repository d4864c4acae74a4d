package app.login

import android.app.Activity
import android.content.Intent
import org.json.JSONObject

/**
 * 登录管理器：把登录请求与登录结果转交给 Google 登录实现。
 */
object LoginManager {

    const val TAG: String = "LoginManager"

    /**
     * This must be forwarded from the host Activity. Results with other request codes are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        GoogleLoginImpl.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * 登录入口。
     *
     * @param activity  启动登录流程的 Activity
     * @param jsonObject 登录参数
     * @param resultCall  登录结果回调
     */
    fun login(activity: Activity, jsonObject: JSONObject?, resultCall: ResultCallback?) {
        // All logins go to the Google web flow. The callback replaces any earlier pending one.
        GoogleLoginImpl.startLogin(activity, jsonObject, resultCall)
    }
}
