package app.core2

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.WindowManager
import androidx.core.view.WindowCompat

object WindowSetup {

    /**
     * Hides the status bar when [fullscreen] is true, otherwise keeps it shown.
     */
    @JvmStatic
    fun configure(activity: Activity, fullscreen: Boolean) {
        if (fullscreen) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Lets the window extend past the screen decorations, so the content fills the whole screen.
     */
    @JvmStatic
    fun applyTo(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    /**
     * The platform's status_bar_height in pixels, 0 when the resource is absent.
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Lays the content out under the status bar (callers pad by getStatusBarHeight); the bar is
     * made transparent only when [transparent] is true, otherwise it keeps the theme's colour.
     */
    @JvmStatic
    fun setTransparentStatusBar(activity: Activity, transparent: Boolean) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (transparent) {
            window.statusBarColor = Color.TRANSPARENT
        }
    }
}
