// Stand-in for the Cocos engine's JS bridge: there is no JS engine here, so evalString only logs
// the script (tag "Cocos2dxJsEval") for a run or test to read, and returns 1 as the engine does
// on success.
package org.cocos2dx.lib

import android.util.Log

object Cocos2dxJavascriptJavaBridge {
    const val TAG = "Cocos2dxJsEval"

    @JvmStatic
    fun evalString(script: String): Int {
        Log.i(TAG, script)
        return 1
    }
}
