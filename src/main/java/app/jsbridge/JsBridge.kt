/*
 * Receives named calls from the Cocos JavaScript layer, runs the matching native action, and
 * answers requests that expect a reply by evaluating a script on the Cocos GL thread. dispatchCall
 * picks a handler by funcName. Each handler that replies passes a JSONObject to callJavaScript
 * along with the caller's funcName and funcId, so the JS side can match the reply to its request.
 * A second path, postBridgeMessage, forwards app-internal broadcasts to window.postMessage. Both
 * evaluation paths depend on the shared activity field: while it is null, replies and messages are
 * dropped without notice.
 */
package app.jsbridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import app.core.AppBasicInfo
import app.core.AppInitializer
import app.core.FileChooser
import app.core2.ActivityStack
import app.core2.ClipboardUtil
import app.core2.LanguageUtils
import app.core2.LocalBroadcaster
import app.login.LoginManager
import app.login.UserSession
import app.security.AntiCheatChecker
import app.share.ShareApi
import codec.AppContext
import codec.Logger
import config.ProductInfo
import com.pu.teenpatti.cup.android.webview.WebViewLauncher
import org.cocos2dx.lib.Cocos2dxActivity
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import app.ui.ToastUtil

/**
 * Routes named calls from the Cocos JS side to native handlers. Handlers that reply do so through
 * callJavaScript with the same funcName and funcId.
 */
object JsBridge {
    const val TAG = "JsbBridge"

    /**
     * Activity whose GL thread runs every script evaluation. It must be assigned before JS expects
     * replies, because callJavaScript and postBridgeMessage do nothing while it is null.
     */
    var activity: Cocos2dxActivity? = null

    /**
     * Runs once, on first access to the object, so the receiver is registered the first time
     * JsBridge is used.
     */
    init {
        // Relays bridge messages broadcast inside the app to the JS side
        LocalBroadcaster.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val data = intent.getStringExtra("data")
                // Intents without a "data" string extra are ignored.
                if (data != null) {
                    postBridgeMessage(data)
                }
            }
        }, IntentFilter("com.pu.teenpatti.cup.android.android.core.ACTION_POST_BRIDGE_MESSAGE"))
    }

    fun dispatchCall(funcName: String, funcId: String, jsonData: String) {
        Logger.log(TAG, "onScript() funcName=$funcName funId=$funcId param=$jsonData")

        // Unmatched names fall through with no reply, so a JS caller waiting on that funcId never
        // hears back. xlShareAppToFacebook is matched but does nothing.
        when (funcName) {
            "xlChangeAppLanguage" -> changeAppLanguage(jsonData)

            "xlLogin" -> loginWithGoogle(funcName, funcId, jsonData)

            "xlGetAntiCheatData" -> getAntiCheatData(funcName, funcId)

            "xlGetAppBasicInfo" -> getAppBasicInfo(funcName, funcId, jsonData)

            "xlSetGlobalConfig" -> setGlobalConfig(jsonData)

            "xlOpenBrowser" -> openBrowser(jsonData)

            "xlSetAuthClientInfo" -> setAuthClientInfo(jsonData)

            "xlCopyToClipboard" -> copyToClipboard(jsonData)

            "xlGetClipboardText" -> getClipboardText(funcName, funcId)

            "xlChooseImage" -> chooseImage(funcName, funcId)

            "xlGetProductApiBaseUrlOfTP" -> getApiBaseUrl(funcName, funcId)

            "xlExitApp" -> ActivityStack.finishAll()

            "xlShare" -> share(funcName, funcId, jsonData)

            "xlShareAppToFacebook" -> {
            }
        }
    }

    /**
     * Replies with {"ret": base URL}.
     */
    fun getApiBaseUrl(funcName: String, funcId: String) {
        val json = JSONObject()
        json.put("ret", ProductInfo.getProductApiBaseUrl())
        callJavaScript(funcName, funcId, json)
    }

    fun loginWithGoogle(funcName: String, funcId: String, jsonData: String) {
        // Only login_type "google" starts a login. Any other value, or no current activity,
        // returns without a reply. LoginManager receives an empty JSONObject rather than the
        // request, and the message its callback returns becomes the reply.
        val request = JSONObject(jsonData)
        val loginType = request.optString("login_type", "")
        if (TextUtils.equals(loginType, "google")) {
            val activity = AppInitializer.getCurrentActivity()
            if (activity != null) {
                LoginManager.login(activity, JSONObject()) { message -> callJavaScript(funcName, funcId, message) }
            }
        }
    }

    fun share(funcName: String, funcId: String, jsonData: String) {
        val request = JSONObject(jsonData)

        // A null result is replaced by an empty object, so JS still gets a reply for this funcId
        // whenever the callback fires.
        ShareApi.share(AppInitializer.getCurrentActivity(), request) { result  ->

            callJavaScript(funcName, funcId, result ?: JSONObject())
        }
    }

    fun changeAppLanguage(jsonData: String) {
        val request = JSONObject(jsonData)
        // optString gives an empty string for a missing key, and that value is passed on
        // unchanged.
        val language = request.optString("language")
        LanguageUtils.setAppLanguage(language)
    }

    fun chooseImage(funcName: String, funcId: String) {
        val activity = AppInitializer.getCurrentActivity()
        if (activity != null) {
            // After the chooser emits, every outcome replies with an "images" array. It holds the
            // compressed paths on success, and is empty when nothing was picked, when compression
            // returns no paths, or when compression fails. No reply is sent when there is no
            // current activity.
            ChooserLauncher.chooseFiles(activity).subscribe { uriPaths ->
                if (uriPaths != null && !uriPaths.isEmpty()) {
                    // 2 * 1024 * 1024 = 2,097,152 bytes (2 MiB), passed as the third argument to
                    // compressFiles.
                    FileChooser.compressFiles(activity, uriPaths, 2 * 1024 * 1024)
                        .subscribe({ paths ->
                            if (paths.isEmpty()) {
                                val json = JSONObject()
                                json.put("images", JSONArray())
                                callJavaScript(funcName, funcId, json)
                            } else {
                                val json = JSONObject()
                                json.put("images", JSONArray(paths))
                                callJavaScript(funcName, funcId, json)
                            }
                        }, { throwable ->
                            val json = JSONObject()
                            json.put("images", JSONArray())
                            callJavaScript(funcName, funcId, json)
                        })
                } else {
                    val json = JSONObject()
                    json.put("images", JSONArray())
                    callJavaScript(funcName, funcId, json)
                }
            }
        }
    }

    fun getClipboardText(funcName: String, funcId: String) {
        val json = JSONObject()
        // Replies with {"ret": current clipboard text}.
        json.put("ret", ClipboardUtil.getText(AppContext.getContext()))
        callJavaScript(funcName, funcId, json)
    }

    fun copyToClipboard(jsonData: String) {
        val request = JSONObject(jsonData)
        val text = request.optString("text")
        val label = request.optString("label")
        ClipboardUtil.copy(AppContext.getContext(), text, label)
    }

    fun setAuthClientInfo(jsonData: String) {
        val request = JSONObject(jsonData)
        UserSession.update(request)
    }

    fun openBrowser(jsonData: String) {
        val request = JSONObject(jsonData)
        val title = request.optString("title")
        // getString and getInt throw JSONException when url or openType is missing, or when
        // openType is not numeric, so the call aborts before anything is launched. The remaining
        // fields are optional.
        val url = request.getString("url")
        val openType = request.getInt("openType")
        var from = request.optString("from")
        // A missing or empty "from" defaults to "browser".
        if (TextUtils.isEmpty(from)) {
            from = "browser"
        }

        val extraData = request.optString("extra_data")
        val bgColor = request.optString("bgColor")
        val webParams = WebParams(url)
            .setTitle(title)
            .setFrom(from)
            .setExtraData(extraData)
            .setBgColor(bgColor)
        val activity = AppInitializer.getCurrentActivity()
        if (activity != null) {
            WebViewLauncher.open(activity, openType, webParams)
        }
    }

    fun setGlobalConfig(jsonData: String) {
        val request = JSONObject(jsonData)
        WebConfig.updateConfig(request)
    }

    /**
     * Malformed JSON is swallowed, and an empty message shows nothing.
     */
    fun showToast(jsonData: String) {
        try {
            val request = JSONObject(jsonData)
            val message = request.optString("message")
            if (TextUtils.isEmpty(message)) {
                return
            }
            ToastUtil.show(AppContext.getContext(), message)
        } catch (e: JSONException) {
            // do nothing
        }
    }

    /**
     * jsonData is not read. The reply is the params object of a newly created AppBasicInfo.
     */
    fun getAppBasicInfo(funcName: String, funcId: String, jsonData: String) {
        val appBasicInfo = AppBasicInfo.create()
        val ret = appBasicInfo.params

        callJavaScript(funcName, funcId, ret)
    }

    fun getAntiCheatData(funcName: String, funcId: String) {
        // Uses the application context, and replies whenever the checker invokes the callback.
        AntiCheatChecker.requestResult(AppContext.getApplicationContext()) { jsonObject ->
            callJavaScript(funcName, funcId, jsonObject)
        }
    }

    fun callJavaScript(funcName: String, funcId: String, callbackData: JSONObject) {
        Logger.log(TAG, "callJavaScript() funcName=$funcName funId=$funcId callbackData=$callbackData")

        // A numeric funcId such as 42 is emitted bare, giving NativeReflex.xlLogin(42, {...}).
        // Anything else, for example abc, is quoted to "abc" by JSONObject.quote, so the script
        // stays valid JS. callbackData is embedded through its toString, which is JSON text and
        // therefore a valid object literal.
        val funcIdLiteral = if (funcId.toLongOrNull() != null) funcId else JSONObject.quote(funcId)
        // The script is built and evaluated inside runOnGLThread because Cocos script evaluation
        // runs on the GL thread.
        activity?.runOnGLThread {
            val evalStr = "window.NativeReflex.$funcName($funcIdLiteral, $callbackData)"
            Logger.log(TAG, "evalString() evalStr=$evalStr")
            val evalRet = Cocos2dxJavascriptJavaBridge.evalString(evalStr)
            Logger.log(TAG, "callJavaScript() evalRet=$evalRet")
        }
    }

    /**
     * Accepts any JSON value. For example, {"a":1} parses to a JSONObject and "hi" (with quotes)
     * to a String. Text that cannot be parsed is logged and dropped.
     */
    fun postBridgeMessage(msg: String) {
        val value = try {
            JSONTokener(msg).nextValue()
        } catch (e: JSONException) {
            Logger.log(TAG, "postBridgeMessage() invalid message")
            return
        }
        // Strings are quoted again so they reach JS as string literals. Objects, arrays, numbers
        // and booleans are emitted as their JSON text.
        val msgLiteral = if (value is String) JSONObject.quote(value) else value.toString()
        activity?.runOnGLThread {
            // Uses window._windowCompat.postMessage when it is defined and window.postMessage
            // otherwise, always with target origin "*".
            val evalStr = "if(window._windowCompat) {window._windowCompat.postMessage($msgLiteral, \"*\");} else {window.postMessage($msgLiteral, \"*\");}"
            Logger.log(TAG, "evalString() evalStr=$evalStr")
            val evalRet = Cocos2dxJavascriptJavaBridge.evalString(evalStr)
            Logger.log(TAG, "callJavaScript() evalRet=$evalRet")
        }
    }
}
