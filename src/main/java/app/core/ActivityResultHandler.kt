/*
 * Implements the AppHook callbacks with one active path: each activity result is checked by
 * request code and passed on unchanged, while app creation does nothing.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.share.ShareApi

/**
 * 将 requestCode 为 256 的 Activity 结果转发给 ShareApi。
 */
object ActivityResultHandler : AppHook {

    override fun onAppCreate(ctx: Context?) {}

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 256) {
            ShareApi.onActivityResult(activity, requestCode, resultCode, data)
        }
    }
}
