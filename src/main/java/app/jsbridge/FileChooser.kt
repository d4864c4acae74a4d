/*
 * Serves a WebView file-chooser request from a Fragment. When the params ask for capture, it
 * requests the CAMERA permission and opens the camera. On denial or error it opens the gallery,
 * and without capture it goes straight to the gallery picker. Both paths share requestCodeChooser,
 * so the host must forward onActivityResult. There cameraUri tells which path ran, the URIs go to
 * filePathCallback, and both fields are cleared.
 */
package app.jsbridge

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.fragment.app.Fragment
import com.pu.teenpatti.cup.android.provider.BasicFileProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import permission.PermissionRequester

class FileChooser(
    var filePathCallback: ValueCallback<Array<Uri>>?,
    var fileChooserParams: FileChooserParams?
) {
    /**
     * Non-null only while a camera capture is pending. launchGallery clears it, and so does
     * handling a result.
     */
    private var cameraUri: Uri? = null

    companion object {
        // 选择文件的请求码
        const val requestCodeChooser = 100

        /**
         * it is the grant flag. Granted opens the camera; denied falls back to the gallery.
         */
        fun onPermissionResult(self: FileChooser, fragment: Fragment, it: Boolean) {
            if (it) {
                self.launchCamera(fragment)
            } else {
                self.launchGallery(fragment)
            }
        }

        fun onPermissionError(self: FileChooser, fragment: Fragment, it: Throwable) {
            self.launchGallery(fragment)
        }

    }

    @SuppressLint("CheckResult")
    fun openChooser(fragment: Fragment?) {
        // Returns without launching anything if the fragment is not in a usable state.
        if (fragment == null || fragment.isHidden || fragment.isDetached || fragment.isRemoving || fragment.activity == null) return

        // Only a capture request asks for the camera permission. Otherwise the gallery opens
        // directly.
        if (fileChooserParams?.isCaptureEnabled == true) {
            PermissionRequester(fragment)
                .request(Manifest.permission.CAMERA)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onPermissionResult(this, fragment, it) }, { onPermissionError(this, fragment, it) })
        } else launchGallery(fragment)
    }


    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Other request codes are ignored and leave cameraUri and the callback untouched.
        if (requestCode != requestCodeChooser) return

        val callback = filePathCallback
        if (callback != null) {
            val cameraUri = cameraUri
            // A set cameraUri means the camera path ran. OK reports that file URI, and any other
            // result reports null.
            if (cameraUri != null) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onReceiveValue(arrayOf(cameraUri))
                } else {
                    callback.onReceiveValue(null)
                }
            } else if (intent == null) {
                callback.onReceiveValue(null)
            } else {
                // Gallery path: parseResult extracts the picked URIs, and for a non-OK code it
                // gives null.
                callback.onReceiveValue(
                    FileChooserParams.parseResult(
                        resultCode,
                        intent
                    )
                )
            }
        }
        // Both fields are cleared so the callback is answered at most once and a later result is
        // not mistaken for a camera capture.
        filePathCallback = null
        cameraUri = null
    }

    fun launchCamera(fragment: Fragment?) {
        if (fragment == null || fragment.isHidden || fragment.isDetached || fragment.isRemoving || fragment.activity == null) return

        val context: Activity = fragment.activity!!
        val packageManager = context.packageManager

        var intent: Intent?
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no camera app, the chooser intent from the WebView params is tried instead. If that
        // does not resolve either, the gallery opens.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            val photoURI = BasicFileProvider.getUriForFile(context, ChooserLauncher.createImageFile(context))
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent = takePictureIntent
            cameraUri = photoURI
        } else {
            intent = fileChooserParams?.createIntent()
        }

        if (intent != null && intent.resolveActivity(packageManager) != null) {
            fragment.startActivityForResult(intent, requestCodeChooser)
        } else {
            launchGallery(fragment)
        }

    }

    fun launchGallery(fragment: Fragment?) {
        if (fragment == null || fragment.isHidden || fragment.isDetached || fragment.isRemoving || fragment.activity == null) return

        // Reset so that the next result is handled as a gallery pick, even if an earlier camera
        // attempt set it.
        cameraUri = null
        val context: Activity = fragment.activity!!

        val pickIntent = Intent(Intent.ACTION_PICK)
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        if (pickIntent.resolveActivity(context.packageManager) != null) {
            fragment.startActivityForResult(pickIntent, requestCodeChooser)
        }
    }
}
