package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * A module that ModuleRegistry starts with the app and hands activity results to.
 */
interface AppHook {
    fun onAppCreate(ctx: Context?)

    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?)
}
