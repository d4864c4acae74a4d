/*
 * Copies plain text to the system clipboard and reads it back, both through the ClipboardManager
 * fetched from the given context on every call.
 */
package app.core2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtil {

    private fun manager(context: Context) = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @JvmStatic
    fun copy(context: Context, text: String, label: String) {
        manager(context).setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /**
     * The first item's text, "" when the clipboard is empty.
     */
    @JvmStatic
    fun getText(context: Context): String {
        val clip = manager(context).primaryClip
        if (clip == null || clip.itemCount == 0) return ""
        // coerceToText also turns a URI or intent item into text; a null result still gives "".
        return clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
    }
}
