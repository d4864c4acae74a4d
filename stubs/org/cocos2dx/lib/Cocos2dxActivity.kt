// Stand-in for the Cocos engine's game activity (the engine is not part of this app): a plain
// FragmentActivity with the two calls the app makes. No GL surface here, so "GL thread" work runs
// on the UI thread.
package org.cocos2dx.lib

import android.view.WindowManager
import androidx.fragment.app.FragmentActivity

open class Cocos2dxActivity : FragmentActivity() {

    fun setKeepScreenOn(value: Boolean) {
        if (value) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun runOnGLThread(runnable: Runnable) {
        runOnUiThread(runnable)
    }
}
