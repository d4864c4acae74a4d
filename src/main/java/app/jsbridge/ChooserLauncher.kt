/*
 * Launches the system gallery picker or the camera from an Activity and hands the chosen image
 * URIs back through a ValueCallback or an RxJava Observable. Each launch builds a request object,
 * and attachTo registers it in pendingRequests before start fires startActivityForResult. The host
 * Activity must forward its onActivityResult here. That call finds the pending requests by request
 * code, and handleResult runs the stored callback and then unregisters the request. If results are
 * never forwarded, requests stay pending and the Single from chooseFiles never emits.
 */
package app.jsbridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.pu.teenpatti.cup.android.provider.BasicFileProvider
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ChooserLauncher {
    /**
     * Shared registry of launched requests. attachTo adds to it, and a request is removed after
     * its result is handled or when no app can serve its intent.
     */
    val pendingRequests = mutableListOf<ChooserRequest>()

    /**
     * Request code for camera capture. The gallery code is one higher, so onActivityResult can
     * tell the two kinds of request apart.
     */
    const val requestCodeImage = 0x103

    /**
     * 从相册选择图片的请求码
     */
    const val requestCodePick = requestCodeImage + 1

    /**
     * Wraps a single launch in a Single and exposes it as an Observable. subscribeOn makes
     * launchChooser run on the main thread, and results are delivered on the main thread too.
     */
    fun chooseFiles(context: Activity, camera: Boolean = false): Observable<List<Uri>> {
        return Single.create<List<Uri>> { chooseEmitter -> launchChooser(camera, context, chooseEmitter) }
            .toObservable()
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun launchChooser(camera: Boolean, context: Activity, chooseEmitter: SingleEmitter<List<Uri>>) {
        val callback = ValueCallback<Array<Uri>> {
            // A null array becomes an empty list, so a cancelled or failed pick emits [] instead
            // of an error.
            chooseEmitter.onSuccess(it?.toList().orEmpty())
        }
        if (camera) startCamera(context, callback)
        else startGallery(context, callback)
    }

    /**
     * attachTo runs before start, so the request is already registered when the picker activity
     * opens.
     */
    fun startGallery(activity: Activity, callback: ValueCallback<Array<Uri>>?) =
        GalleryRequest(callback).attachTo(this).start(activity)

    fun startCamera(activity: Activity, callback: ValueCallback<Array<Uri>>?) =
        CameraRequest(callback).attachTo(this).start(activity)

    @JvmStatic
    fun createImageFile(context: Context?): File {
        // The name is JPEG_ plus a timestamp down to the second, then .jpg. Two captures in the
        // same second get the same file name.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = String.format("%s.jpg", "JPEG_$timeStamp")
        // Uses the app-specific external Pictures directory. A null context throws a
        // NullPointerException here.
        val storageDir = context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File(storageDir, imageFileName)
    }

    fun addRequest(request: ChooserRequest) {
        pendingRequests.add(request)
    }

    fun removeRequest(request: ChooserRequest) {
        pendingRequests.remove(request)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Iterates over a copy, because handleResult removes the request from pendingRequests
        // while the loop runs. Walking the live list would throw ConcurrentModificationException.
        pendingRequests.toSet().filter { it.requestCode == requestCode }.forEach { it.handleResult(requestCode, resultCode, data) }
    }

    /**
     * Base class for one launch. It holds the request code and the pending result callback,
     * subclasses build the intent in launchIntent, and they call launch to start it.
     */
    abstract class ChooserRequest(val requestCode: Int) {
        private var resultCallback: ActivityResultCallback<ActivityResult>? = null
        private var host: ChooserLauncher? = null

        fun start(activity: Activity?) {
            // If the activity is gone or finishing, nothing is launched and no callback is
            // invoked.
            if (activity == null || activity.isFinishing || activity.isDestroyed) return
            launchIntent(activity)
        }

        abstract fun launchIntent(activity: Activity)

        fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Checked again so that a direct call with a foreign code is ignored.
            if (this.requestCode != requestCode) return
            resultCallback?.onActivityResult(ActivityResult(resultCode, data))
            // Clearing the callback before unregistering means a repeated call with the same code
            // does nothing.
            resultCallback = null
            removeRequest(this)
        }

        fun launch(context: Activity, intent: Intent, callback: ActivityResultCallback<ActivityResult>?) {
            this.resultCallback = callback
            // The result goes to the Activity's own onActivityResult. It reaches this request only
            // if the Activity passes it to ChooserLauncher.onActivityResult.
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Registers the request in pendingRequests and returns it so start can be chained.
         */
        fun attachTo(host: ChooserLauncher): ChooserRequest {
            this.host = host
            addRequest(this)
            return this
        }
    }

    class GalleryRequest(var filePathCallback: ValueCallback<Array<Uri>>?) : ChooserRequest(requestCodePick) {

        override fun launchIntent(activity: Activity) {
            val packageManager = activity.packageManager
            val pickIntent = Intent(Intent.ACTION_PICK)
            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            // With no app that handles ACTION_PICK, no result would ever come. The caller gets
            // null at once, and the request is dropped.
            if (pickIntent.resolveActivity(packageManager) != null) {
                launch(activity, pickIntent) { onGalleryResult(this, it) }
            } else {
                filePathCallback?.onReceiveValue(null)
                removeRequest(this)
            }
        }

        companion object {
            /**
             * A non-OK result code or a missing data intent yields null. Otherwise parseResult
             * turns the returned intent into a URI array.
             */
            fun onGalleryResult(request: GalleryRequest, result: ActivityResult) {
                val intent = result.data
                if (result.resultCode != Activity.RESULT_OK || intent == null) {
                    request.filePathCallback?.onReceiveValue(null)
                } else request.filePathCallback?.onReceiveValue(FileChooserParams.parseResult(result.resultCode, intent))
            }
        }
    }

    class CameraRequest(var filePathCallback: ValueCallback<Array<Uri>>?) : ChooserRequest(requestCodeImage) {
        /**
         * Content URI of the file the camera app writes to. It is set at launch and read when the
         * result arrives.
         */
        private var cameraUri: Uri? = null

        override fun launchIntent(activity: Activity) {
            val packageManager = activity.packageManager
            var intent: Intent?
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent = if (takePictureIntent.resolveActivity(packageManager) != null) {
                val photoURI = BasicFileProvider.getUriForFile(activity, createImageFile(activity))
                // EXTRA_OUTPUT tells the camera app where to save the full-size image, and the
                // write-grant flag lets it write to that URI.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                cameraUri = photoURI
                takePictureIntent
            } else {
                null
            }

            // intent is null when no camera app resolved. In that case the caller gets null and
            // the request unregisters.
            if (intent != null && intent.resolveActivity(packageManager) != null) {
                launch(activity, intent) { onCameraResult(this, it) }
            } else {
                filePathCallback?.onReceiveValue(null)
                removeRequest(this)
            }
        }

        companion object {
            fun onCameraResult(request: CameraRequest, result: ActivityResult?) {
                val cameraUri = request.cameraUri
                // On RESULT_OK the prepared file URI is reported, not the returned intent, because
                // with EXTRA_OUTPUT the image is written to that file.
                if (result != null && result.resultCode == Activity.RESULT_OK && cameraUri != null) {
                    request.filePathCallback?.onReceiveValue(arrayOf(cameraUri))
                } else {
                    request.cameraUri = null
                    request.filePathCallback?.onReceiveValue(null)
                }
            }

        }
    }

}
