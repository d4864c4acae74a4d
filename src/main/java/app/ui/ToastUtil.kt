/*
 * Shows short toasts from text or a string resource; a null context shows nothing.
 */
package app.ui

import android.content.Context
import android.widget.Toast

object ToastUtil {

    @JvmStatic
    fun show(context: Context?, text: String?) {
        if (context == null) return
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(context: Context?, resId: Int) {
        if (context == null) return
        // The resource is resolved through that same context.
        show(context, context.getString(resId))
    }
}
