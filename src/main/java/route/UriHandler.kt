package route

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Turns a URI into the intent that opens it, or null when the URI is not handled.
 */
interface UriHandler {
    fun resolveIntent(context: Context, uri: Uri, intent: Intent?): Intent?
}
