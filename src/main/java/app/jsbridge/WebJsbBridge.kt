/*
 * Connects a page's JavaScript to native code. The page calls callNativeMethod2 with a name, an id
 * and JSON text; the bridge dispatches on the name and replies through callJavaScript, which
 * evaluates onNativeCallback in the WebView on the main thread. registeredMethods holds the event
 * names the page signed up for with jsRegister and gates notifyRefresh, notifyVisibleChange and
 * onBackPressed. callbacks maps an id sent to the page to the native ResultCallback that the
 * page's jsReturnValue later completes. Most UI actions target the current foreground activity
 * rather than the one passed in.
 */
package app.jsbridge

import android.app.Activity
import android.util.ArrayMap
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import app.core.AppInitializer
import app.core2.ActivityStack
import app.core2.MainThreadHandler
import app.share.ShareApi
import app.ui.ToastUtil
import codec.AppContext
import codec.Logger
import com.pu.teenpatti.cup.android.activity.WebBrowserActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built with either an Activity or a DialogFragment; the choice decides how jsClosePage closes the
 * page and whether xlThirdLogin has a target.
 */
class WebJsbBridge : VisibilityObserver {
    /**
     * 已注册的方法名
     */
    var registeredMethods = HashSet<String>()

    /**
     * 记住回调
     */
    var callbacks = ArrayMap<String, ResultCallback?>()

    /**
     * Every reply goes through this WebView; while it is null, replies are dropped.
     */
    var webView: WebView? = null

    /**
     * Only handleThirdLogin reads this; the other actions use currentActivity.
     */
    var activity: Activity? = null

    /**
     * When this is set, closeCurrentPage dismisses the dialog instead of finishing the activity.
     */
    var dialogFragment: DialogFragment? = null

    /**
     * Looked up on each read, so every action works on whatever activity AppInitializer reports at
     * that moment.
     */
    val currentActivity: Activity?
        get() = AppInitializer.getCurrentActivity()

    /**
     * Guards the UI actions so that none of them runs on a finishing or destroyed activity.
     */
    fun isActivityAlive(activity: Activity?): Boolean {
        if (activity == null) {
            return false
        }
        return !activity.isDestroyed && !activity.isFinishing
    }

    constructor(webView: WebView, activity: Activity?) {
        this.webView = webView
        this.activity = activity
    }

    constructor(webView: WebView, dialogFragment: DialogFragment?) {
        this.webView = webView
        this.dialogFragment = dialogFragment
    }

    override fun hasRegBackPressed(): Boolean {
        return registeredMethods.contains("onBackPressed")
    }

    /**
     * 调用js方法
     *
     * @param funcName     方法名称
     * @param funcId       方法id(唯一标识)
     * @param callbackData 回调数据,json格式
     */
    fun callJavaScript(funcName: String?, funcId: String?, callbackData: String?) {
        Logger.log(TAG, "callJavaScript() funcName=$funcName funId=$funcId callbackData=$callbackData")
        // WebView must be driven from the UI thread, while bridge calls from the page arrive on a
        // background thread, so the script is posted to the main looper.
        MainThreadHandler.post {
            // 参数以转义后的 js 字符串传入, 避免引号破坏脚本
            webView?.evaluateJavascript(
                "onNativeCallback(" + JSONObject.quote(funcName) + ", " + JSONObject.quote(funcId) + ", " +
                    JSONObject.quote(callbackData) + ")", null
            )
        }
    }


    /**
     * Exposed to the page by the JavascriptInterface annotation and called off the UI thread, so
     * each UI handler below moves to the UI thread itself. Unknown names are ignored and get no
     * reply.
     */
    @JavascriptInterface
    fun callNativeMethod2(funcName: String, funcId: String, jsonData: String) {
        Logger.log(TAG, "callNativeMethod() funcName=$funcName funId=$funcId param=$jsonData")
        // jsRegister and jsUnregister use the raw jsonData text as the event name, without parsing
        // it; the set makes repeated registrations harmless.
        when (funcName) {
            "jsGetAppInfo" -> sendAppInfo(funcName, funcId, jsonData)//获取app信息(渠道，版本号，版本名，语言名等等)
            "jsGetSupportMethodList" -> sendMethodList(funcName, funcId)//获取支持的方法列表
            "jsOpenBrowser" -> openBrowser(funcName, funcId, jsonData)//跳转到新页面
            "jsGamePostMessage" -> postMessage(jsonData)  //h5 游戏发送信息
            "jsShare" -> share(funcName, funcId, jsonData) //分享
            "jsOpenNewWebview" -> openNewWebview(jsonData)//打开新的 webview页面
            "jsRegister" -> registeredMethods.add(jsonData)
            "jsUnregister" -> registeredMethods.remove(jsonData)
            "jsCloseAllPage" -> closeAllPages()//关闭所有页面
            "jsClosePage" -> closeCurrentPage()//关闭当前页面
            "jsSetTitle" -> setTitle(jsonData)//设置标题
            "jsReturnValue" -> returnValue(funcName, funcId, jsonData)
            "jsShowToast" -> showToast(jsonData)//显示Toast文本内容
            "xlThirdLogin" -> handleThirdLogin(jsonData)
            else -> {}
        }
    }

    /**
     * 设置顶部标题栏
     *
     * @param msg     msg
     * @param handler handler
     */
    fun setToolbarConfig(msg: Any?, handler: JsCallback<JSONObject>?) {
        // Returns quietly when there is no live current activity; a host that is not a
        // ToolbarConfigListener is left unchanged.
        val activity = currentActivity ?: return
        if (!isActivityAlive(activity)) return
        activity.runOnUiThread {
            if (activity is ToolbarConfigListener) {
                activity.refreshToolbar()
            }

        }
    }

    /**
     * 关闭所有页面
     */
    fun closeAllPages() {
        val activity = currentActivity ?: return
        if (!isActivityAlive(activity)) return
        activity.runOnUiThread {
            // Walks the stack from its last entry backwards and finishes WebBrowserActivity
            // entries up to the first other activity. Example: [Main, Web, Web] finishes both Web
            // entries, while [Web, Main, Web] finishes only the last.
            val stack = ActivityStack.activities
            for (i in stack.indices.reversed()) {
                val act = stack[i]
                if (act is WebBrowserActivity) {
                    act.finish()
                } else {
                    break
                }
            }
        }
    }

    /**
     * 关闭当前页面 此时要区分是在Activity 还是 DialogFragment 中
     */
    fun closeCurrentPage() {
        val activity = currentActivity ?: return
        if (!isActivityAlive(activity)) return
        activity.runOnUiThread {
            // Inside a dialog only the dialog goes; dismissAllowingStateLoss still dismisses after
            // the host's state has been saved.
            if (dialogFragment == null) {
                activity.finish()
            } else {
                dialogFragment?.dismissAllowingStateLoss()
            }
        }
    }

    /**
     * 获取App相关信息
     *
     * @param funcName 方法名字
     * @param funcId   方法id(唯一标识)
     * @param jsonData 参数
     */
    fun sendAppInfo(funcName: String?, funcId: String?, jsonData: String?) {
        // The reply carries the same name and id as the request, so the page can match it.
        val result: String = JsApiBasic.buildAppInfo().toString()
        callJavaScript(funcName, funcId, result)
    }

    /**
     * 发送给H5 all support method name
     *
     * @param funcName fuct name
     * @param funcId   func id
     */
    fun sendMethodList(funcName: String?, funcId: String?) {
        // The reply has the shape {"method_list":[...]}, listing JsBridgeNames.supportedMethods in
        // iteration order.
        val methodList = JSONObject()
        val jsonArray = JSONArray()
        for (method in JsBridgeNames.supportedMethods) {
            jsonArray.put(method)
        }

        methodList.put("method_list", jsonArray)
        callJavaScript(funcName, funcId, methodList.toString())
    }

    /**
     * 打开浏览器
     *
     * @param funcName 方法名字
     * @param funcId   方法id(唯一标识)
     * @param jsonData 参数
     */
    fun openBrowser(funcName: String?, funcId: String?, jsonData: String) {
        val activity = currentActivity ?: return
        if (!isActivityAlive(activity)) return
        // jsonData is parsed on the UI thread, and reading its fields is left to
        // JsApiBasic.openWebBrowser.
        activity.runOnUiThread { JsApiBasic.openWebBrowser(activity, JSONObject(jsonData)) }
    }

    /**
     * 打开网页
     *
     * @param jsonData 参数
     */
    fun openNewWebview(jsonData: String) {
        val activity = currentActivity ?: return
        if (!isActivityAlive(activity)) return
        activity.runOnUiThread {
            val data = JSONObject(jsonData)
            // The opt getters turn a missing title or url into "" and a missing screentype into 0.
            val title = data.optString("title")
            val url = data.optString("url")
            val landscape = data.optInt("screentype")
            WebBrowserActivity.start(activity, title, url, true, landscape)
        }
    }

    /**
     * js交互 分享
     */
    fun share(funcName: String?, funcId: String?, jsonData: String?) {
        val data = JSONObject(jsonData!!)
        // ShareApi reports back later through the lambda, and its result is sent to the page under
        // the caller's name and id.
        ShareApi.share(this.currentActivity, data) { ret ->
            callJavaScript(
                funcName, funcId, ret.toString()
            )
        }
    }

    /**
     * 将消息广播出去
     *
     * @param jsonData 参数
     */
    fun postMessage(jsonData: String?) {
        JsApiBasic.postBridgeMessage(jsonData)
    }

    /**
     * 设置标题
     *
     * @param jsonData 参数
     */
    fun setTitle(jsonData: String) {
        val activity = currentActivity ?: return
        if (!isActivityAlive(activity)) return
        activity.runOnUiThread {
            if (activity is ToolbarConfigListener) {
                val data = JSONObject(jsonData)
                // optString gives "" for a missing title or color, so the listener receives empty
                // strings rather than null.
                activity.setTitleAndColor(
                    data.optString("title"), data.optString("color")
                )
            }
        }
    }

    /**
     * 通知h5 刷新信息
     */
    fun notifyRefresh() {
        // Sent only after the page has registered jsNotifyRefresh, and it carries an empty id and
        // empty data.
        if (!registeredMethods.contains("jsNotifyRefresh")) {
            return
        }
        callJavaScript("jsNotifyRefresh", "", "")
    }

    /**
     * 通知h5界面可见性发生变化
     *
     * @param isVisible bool
     */
    override fun notifyVisibleChange(isVisible: Boolean) {
        if (!registeredMethods.contains("visibleChange")) {
            return
        }
        val data = JSONObject()
        // Example: isVisible false sends {"visibility":"hidden"}.
        data.put("visibility", if (isVisible) "visible" else "hidden")
        callJavaScript("visibleChange", "", data.toString())
    }


    /**
     * 返回结果
     *
     * @param funcName 方法名字
     * @param funcId   回调id
     * @param jsonData 回调数据:json格式
     */
    fun returnValue(funcName: String, funcId: String, jsonData: String) {
        // Runs on the main thread, so the native callback also receives its result there.
        MainThreadHandler.post {
            val obj = JSONObject(jsonData)
            val callback = callbacks.get(funcId)
            callback?.onResult(obj)
            // The id is kept with a null value rather than removed, so a second reply with the
            // same id finds no callback and does nothing.
            callbacks.put(funcId, null)
        }
    }

    /**
     * 显示toast
     *
     * @param jsonData 参数
     */
    fun showToast(jsonData: String?) {
        val data = JSONObject(jsonData!!)
        ToastUtil.show(AppContext.getApplication(), data.optString("message"))
    }

    /**
     * 把返回键交给h5 处理, h5 已注册时返回 true
     */
    override fun onBackPressed(returnCallback: ResultCallback): Boolean {
        val callContent = "onBackPressed"
        if (registeredMethods.contains(callContent)) {
            // The id is the current millisecond count as text, and the callback is stored under it
            // for returnValue to find; two presses in the same millisecond share one entry.
            val callbackId = System.currentTimeMillis().toString()
            callJavaScript(callContent, callbackId, "")
            callbacks[callbackId] = returnCallback
            return true
        }
        return false
    }

    fun handleThirdLogin(jsonData: String) {
        // Uses the activity given at construction, not currentActivity; a bridge built for a
        // DialogFragment has none, so the message is dropped.
        val tmpActivity = activity
        if (tmpActivity is MessageCallback) {
            tmpActivity.onMessage(jsonData)
        }
    }

    companion object {
        const val TAG = "WebJsbBridgeImpl"
    }
}
