/*
 * Runs a callback once attribution is ready or after 3000 ms, whichever comes first. start
 * registers with AdjustReporter.whenAttributed and posts timeoutAction. complete cancels the
 * timeout, runs the callback and clears it, so the second trigger finds nothing to run.
 * observeResult turns this into a Single that always yields true.
 */
package app.install

import android.content.Context
import app.core2.MainThreadHandler
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 带超时的回调。
 */
class TimedCallback {

    /**
     * Keeps overlapping start calls from registering with AdjustReporter more than once.
     */
    private val running = AtomicBoolean(false)
    private var callback: Runnable? = null
    private val timeoutAction = Runnable { onTimeout(this) }

    companion object {
        private fun onReady(self: TimedCallback) {
            self.running.set(false)
            self.complete()
        }

        private fun onTimeout(self: TimedCallback) {
            self.running.set(false)
            if (self.callback != null) {
                self.complete()
            }
        }

        private fun emitOnResult(self: TimedCallback, emitter: SingleEmitter<in Boolean>) {
            self.start(Runnable { emitTrue(emitter) })
        }

        private fun emitTrue(emitter: SingleEmitter<in Boolean>) {
            emitter.onSuccess(true)
        }
    }

    fun start(cb: Runnable) {
        callback = cb
        // Posted before the running check, so every start arms a timeout. If AdjustReporter was
        // never initialized, whenAttributed ignores onReady and only this timeout fires.
        MainThreadHandler.getHandler().postDelayed(timeoutAction, 3000)

        if (running.get()) return
        running.set(true)

        if (AdjustReporter.isAttributed()) {
            running.set(false)
            complete()
            return
        }

        // Example: attribution at 1 s runs the callback through onReady and cancels the 3 s
        // timeout.
        AdjustReporter.whenAttributed(Runnable { onReady(this) })
    }

    fun complete() {
        MainThreadHandler.getHandler().removeCallbacks(timeoutAction)
        callback?.run()
        callback = null
    }

    fun observeResult(ctx: Context): Single<Boolean> {
        return Single.create<Boolean> { emitter ->
            emitOnResult(this, emitter)
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    fun getAttributionParams(): Map<String, Any> {
        val result = HashMap<String, Any>()
        // Copies the current map without refreshing it from Adjust.
        AdjustReporter.getAttributionParams(false)?.let { result.putAll(it) }
        return result
    }
}
