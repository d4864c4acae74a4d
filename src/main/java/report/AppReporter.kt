/*
 * Starts Adjust attribution reporting with an app token read from the app config. It also holds a
 * settable state flag. init and initialize both reach initAdjustAnalytics, while
 * checkInitAdjustAnalytics only does so when AdjustReporter reports that it is not yet
 * initialized.
 */
package report

import android.content.Context
import android.text.TextUtils
import app.install.AdjustReporter
import codec.Logger
import config.AppConfig

object AppReporter {

    const val TAG = "AppReporter"

    fun init(app: Context) {
        initAdjustAnalytics(app)
    }

    /**
     * Lets Java callers write AppReporter.initialize(context) without going through INSTANCE.
     */
    @JvmStatic
    fun initialize(context: Context) {
        init(context)
    }

    // 标志常量
    const val STATE_NONE = -1
    const val STATE_FIRST = 1
    const val STATE_SECOND = 2
    const val STATE_THIRD = 3
    /**
     * Starts at STATE_NONE. setStaticState stores any int without checking it against these
     * constants.
     */
    var state = STATE_NONE

    public fun setStaticState(state: Int) {
        this.state = state
    }


    private fun initAdjustAnalytics(app: Context) {
        Logger.debug(TAG, "initAdjustAnalytics()");
        // A missing config entry or an empty value both become "", so AdjustReporter always
        // receives a non-null token.
        val appToken =  (AppConfig.getInstance().get("ADJUST_APP_TOKEN") ?: "").let { if(TextUtils.isEmpty(it.toString())) {""}else{it.toString()} };
        AdjustReporter.init(app,false,
            appToken);
    }

    //--------------------------------------------------------------------
    //  app analytics
    //--------------------------------------------------------------------

    fun checkInitAdjustAnalytics(app: Context) {
        Logger.debug(TAG, "checkInitAdjustAnalytics()")
        if (AdjustReporter.isInitialized()) return
        initAdjustAnalytics(app)
    }


}
