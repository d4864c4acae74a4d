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
     * Runs r off the main thread.
     */
    @JvmStatic
    fun execute(r: Runnable) {
        background.execute(r)
    }
}
