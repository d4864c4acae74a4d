package app.core2

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object MainThreadHandler {

    private val handler = Handler(Looper.getMainLooper())
    private val background = Executors.newCachedThreadPool()

    @JvmStatic
    fun getHandler(): Handler = handler

    @JvmStatic
    fun post(r: Runnable) {
        handler.post(r)
    }

    /**
     * Runs r off the main thread: handed to a background thread when called on the main thread,
     * else run at once on the calling (background) thread.
     */
    @JvmStatic
    fun execute(r: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) background.execute(r) else r.run()
    }
}
