/*
 * Turns on Bugly crash reporting, tagged with the channel id from AppConfig. The caller's
 * debuggable flag is passed straight to the SDK.
 */
package report

import android.content.Context
import codec.Logger
import com.tencent.bugly.crashreport.CrashReport
import config.AppConfig

object CrashReporter {

    const val TAG = "CrashReporter"

    fun initCrashReport(context: Context, debuggable: Boolean) {
        val channelId = AppConfig.getInstance().channelId()
        Logger.debug(TAG, "initCrashReport() channelId=$channelId buglyAppId=YOUR_BUGLY_APP_ID")
        val strategy = CrashReport.UserStrategy(context)
                .apply { setAppChannel(channelId) }
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", debuggable, strategy)
    }

}
