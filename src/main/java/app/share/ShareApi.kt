/*
 * Shares a web page's link message, optionally with a downloaded image, into another app, and
 * reports the outcome to the page through a JsCallback. share checks the activity and then runs
 * handleShareJson on the UI thread. handleShareJson reads the JSON, and shareToPlatform checks
 * that the target app is installed, builds the message, and picks either the text-only path or
 * shareImage on a new thread. Both paths store the handler and package in pendingHandler and
 * pendingPkg, then start the share activity with request code 256. onActivityResult takes that
 * pending pair, answers the handler and clears it, so only one share can be awaited at a time and
 * a newer share replaces the stored handler.
 */
package app.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.text.TextUtils
import app.core2.PackageUtil
import app.jsbridge.JsApiBasic
import app.jsbridge.JsCallback
import app.ui.ToastUtil
import codec.AppContext
import codec.Logger
import com.pu.teenpatti.cup.android.provider.BasicFileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

object ShareApi {

    const val TAG = "WebJsApi"
    /**
     * Set just before a share activity starts, read and cleared in onActivityResult. A JsCallback
     * stored here is answered exactly once by that path.
     */
    var pendingHandler : JsCallback<JSONObject>? = null
    /**
     * Package the pending share targets; it is an empty string when the chooser was shown. It is
     * not cleared after the result.
     */
    var pendingPkg: String? = null

    /**
     * 分享图片
     */
    fun shareImage(image: String, shareText: String, pkgName: String,activity: Activity, handler: JsCallback<JSONObject>) {
        // Called from a background thread, because the download and file write block. On any
        // exception the trace is printed and handler is answered with an error.
        try {
            val url = URL(image)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val inputStream = connection.inputStream

            // 将图片保存到外部存储中
            val context: Context = AppContext.getApplicationContext()
            // The file name is fixed, so each image share overwrites the previous downloaded
            // image.
            val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shared_image.jpg")
            try {
                FileOutputStream(file).use { outputStream ->
                    val buffer = ByteArray(1024)
                    var len = 0
                    // Reads up to 1024 bytes per pass until read returns -1, and writes only the
                    // len bytes actually read.
                    while (inputStream.read(buffer).also { len = it } != -1) {
                        outputStream.write(buffer, 0, len)
                    }
                }
            } finally {
                // Closes the stream and disconnects even when the write fails; that exception then
                // reaches the outer catch and the handler gets an error.
                inputStream.close()
                connection.disconnect()
            }

            // 创建 FileProvider URI
            val uri = BasicFileProvider.getUriForFile(context, file)

            // 创建 Intent
            var intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            intent.type = "image/*"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            if (!TextUtils.isEmpty(pkgName)) {
                //包名非空，直接指定
                intent.setPackage(pkgName)
            } else {
                // The chooser wraps the send intent, so the user picks the target app.
                intent = Intent.createChooser(intent, "")
            }

            // 检查Intent是否可以解析
            if (intent.resolveActivity(activity.packageManager) != null) {
                pendingHandler = handler
                pendingPkg = pkgName
                // Request code 256 must match the check in onActivityResult, or the result would
                // never reach pendingHandler.
                activity.startActivityForResult(intent, 256)
            } else {
                // When no app can take the intent, the handler is answered at once and nothing is
                // stored as pending.
                respond(handler, -1, "error", null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            respond(handler, -1, "error", null)
        }
    }

    /**
     * 分享文本和图片
     */
    fun handleShareJson(obj: Any?, handler: JsCallback<JSONObject>, showPanelActivity: Activity)
    {
        try {
            val msgObj = obj as? JSONObject
            if (msgObj != null) {
                // A missing platform defaults to that package; "more" becomes an empty package
                // name, which later selects the chooser instead of a fixed app.
                val platform = msgObj.optString("platform", "com.whatsapp")
                val pkgName = if (TextUtils.equals(platform, "more")) "" else platform
                val shareTitle = msgObj.optString("title")
                val shareUrl = msgObj.optString("url")
                val image = msgObj.optString("image")

                // A missing app or an empty message answers handler with an error.
                if (!shareToPlatform(showPanelActivity,pkgName,shareUrl,shareTitle,image,handler)) {
                    respond(handler, -1, "error", null)
                }
            } else {
                respond(handler, -1, "error", null)
            }
        } catch (e: Exception) {
            Logger.error(TAG, e)
            respond(handler, -1, "error", null)
        }
    }

    /**
     * Example: title "A" and url "B" give "A\nB". An empty title gives "B", and an empty url gives
     * "A". When both are empty the result is "", and the share paths then return false.
     */
    private fun buildShareText(shareTitle: String?, shareUrl: String): String{
        // 最终分享消息：标题换行 + 链接
        return if (TextUtils.isEmpty(shareTitle)) {
            shareUrl
        } else if (TextUtils.isEmpty(shareUrl)) {
            shareTitle!!
        } else {
            "$shareTitle\n$shareUrl"
        }
    }

    /**
     * 分享文本和图片
     */
    private fun shareImageAsync(showPanelActivity: Activity,pkgName: String, shareMsg: String, image: String,jsCallBack: JsCallback<JSONObject>): Boolean {
        Logger.debug(TAG, "shareText--pkgName=$pkgName|shareText=$shareMsg")
        if (TextUtils.isEmpty(shareMsg)) {
            // An empty message fails synchronously, so handleShareJson answers the handler with an
            // error.
            return false
        }

        Thread {
            shareImage(image, shareMsg, pkgName, showPanelActivity,jsCallBack)
        }.start()

        // True only means the download thread started. Any later error is reported by shareImage
        // itself.
        return true
    }

    private fun shareTextOnly(showPanelActivity: Activity, pkgName: String?, shareMsg: String?, jsCallBack: JsCallback<JSONObject>): Boolean {
        Logger.debug(TAG, "shareText--pkgName=$pkgName|shareText=$shareMsg")

        // 文本分享
        if (TextUtils.isEmpty(shareMsg)) {
            return false
        }
        var intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, shareMsg)
        intent.type = "text/plain"
        if (!TextUtils.isEmpty(pkgName)) {
            //包名非空，直接指定
            intent.setPackage(pkgName)
        } else {
            intent = Intent.createChooser(intent, "")
        }

        if (intent.resolveActivity(showPanelActivity.packageManager) != null) {
            pendingHandler = jsCallBack;
            pendingPkg = pkgName
            // Started from the UI thread that handleShareJson runs on.
            showPanelActivity.startActivityForResult(intent, 256)

            return true
        }
        return false
    }


    //分享选择面板
    fun share(showPanelActivity: Activity?, msg: Any?, handler: JsCallback<JSONObject>) {
        Logger.debug(TAG, "msg = $msg")
        // Checking for a destroyed activity avoids posting work to an activity that can no longer
        // start the share.
        if (showPanelActivity == null || showPanelActivity.isDestroyed()) {
            respond(handler, -1, "error",null)
            return
        }

        showPanelActivity.runOnUiThread { handleShareJson(msg, handler,showPanelActivity) }
    }

    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != 256) {
            // 非分享监听
            return false
        }
        // Runs only when a share is pending, yet the request is still reported as handled, so
        // another result with code 256 is swallowed harmlessly.
        pendingHandler?.let {
            notifyShareResult(resultCode == Activity.RESULT_OK, pendingPkg, it)
        }
        pendingHandler = null;
        return true
    }


    private fun notifyShareResult(isShareSuccess: Boolean, platformPkg: String?, handler: JsCallback<JSONObject>) {
        // Success needs RESULT_OK and a non-null package; after the chooser the reported platform
        // is the empty string.
        if (isShareSuccess && platformPkg != null) {
            val json = JSONObject()
            json.put("platform", platformPkg)
            json.put("is_share_success", true)
            respond(handler, 0, "ok",json);
        } else {
            respond(handler, -1, "error",null)
        }
    }

    private fun shareToPlatform(
        showPanelActivity: Activity,
        pkgName: String,
        shareUrl: String?,
        shareTitle: String?,
        image: String?,
        jsCallBack: JsCallback<JSONObject>
    ): Boolean {
        // The install check runs only for a named package; the chooser path skips it. A missing
        // app shows a toast and returns false.
        if (!TextUtils.isEmpty(pkgName) && !PackageUtil.isInstalled(showPanelActivity,pkgName)) {
            val channelName: String? = ShareConstants.getChannelName(pkgName)
            ToastUtil.show(showPanelActivity, "$channelName not install!")
            return false
        }

        val shareMsg = buildShareText(shareTitle, shareUrl!!)

        // A non-empty image value always takes the asynchronous download path, even when it is not
        // a valid URL. In that case shareImage's catch reports the error.
        if(image.equals("")){
            return shareTextOnly(showPanelActivity, pkgName, shareMsg, jsCallBack)
        }else{
            return shareImageAsync(showPanelActivity, pkgName, shareMsg, image.toString(), jsCallBack)
        }

    }

    /**
     * Code 0 with "ok" means success, and -1 with "error" means any failure.
     */
    private fun respond(handler: JsCallback<JSONObject>, code: Int, msg: String, data: JSONObject?) {
        JsApiBasic.sendCallbackToH5(handler, code, msg, data)
    }


}
