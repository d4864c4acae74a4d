package permission

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Asks for a runtime permission on behalf of a fragment's activity.
 */
class PermissionRequester(private val fragment: Fragment) {

    /**
     * Emits true at once when the permission is already granted; otherwise asks the user and
     * emits the answer. Subscribe on the main thread.
     */
    fun request(permission: String): Observable<Boolean> {
        val activity = fragment.requireActivity()
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        return Observable.create { emitter ->
            // Registered without a lifecycle, since the fragment is already past onCreate.
            val launcher = activity.activityResultRegistry.register(
                "permission#" + nextKey.getAndIncrement(),
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                emitter.onNext(granted == true)
                emitter.onComplete()
            }
            // Dropped once the answer is in or the subscriber is gone.
            emitter.setCancellable { launcher.unregister() }
            launcher.launch(permission)
        }
    }

    companion object {
        private val nextKey = AtomicInteger()
    }
}
