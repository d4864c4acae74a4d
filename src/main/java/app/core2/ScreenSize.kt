/*
 * Gives the display width and height in pixels, using the context from AppContext when the caller
 * passes null.
 */
package app.core2

import android.content.Context
import codec.AppContext

object ScreenSize {

    @JvmStatic
    fun getWidth(context: Context?): Int = (context ?: AppContext.getAppContext()).resources.displayMetrics.widthPixels

    @JvmStatic
    fun getHeight(context: Context?): Int = (context ?: AppContext.getAppContext()).resources.displayMetrics.heightPixels
}
