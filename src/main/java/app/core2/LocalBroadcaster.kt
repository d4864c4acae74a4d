/*
 * Wraps LocalBroadcastManager on the application context, so intents sent here reach only
 * receivers registered through it in this process. sendBroadcast builds an Intent from an action
 * and optional extras and passes it to dispatchIntent.
 */
package app.core2

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import codec.AppContext

object LocalBroadcaster {

    fun sendBroadcast(action: String, extras: Bundle? = null) {
        val intent = Intent(action)
        // With a null Bundle the intent carries only the action.
        if (extras != null) {
            intent.putExtras(extras)
        }
        dispatchIntent(intent)
    }

    @JvmStatic
    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        LocalBroadcastManager.getInstance(AppContext.getAppContext())
            .registerReceiver(receiver, filter)
    }

    @JvmStatic
    fun unregisterReceiver(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(AppContext.getAppContext())
            .unregisterReceiver(receiver)
    }

    fun dispatchIntent(intent: Intent) {
        LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent)
    }
}
