/*
 * Repeats a select until the chosen clause yields false, with a fresh select scope on each pass.
 * Builder exceptions go to that scope, and getResult either returns the Boolean at once or
 * suspends.
 */
package kotlinx.coroutines.selects

import androidx.annotation.Nullable
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
@Nullable
public suspend inline fun whileSelect(crossinline builder: SelectBuilder<Boolean>.() -> Unit) {
    while (true) {
        val shouldContinue: Boolean = suspendCoroutineUninterceptedOrReturn sc@ { cont ->
            val scope = SelectBuilderImpl(cont)
            try {
                builder(scope)
            } catch (e: Throwable) {
                scope.handleBuilderException(e)
            }
            scope.getResult()
        }
        if (!shouldContinue) return
    }
}
