/*
 * Runs a select through an unbiased builder. An exception thrown by the builder goes to the scope
 * instead of escaping, and initSelectResult either returns the result or suspends.
 */
package kotlinx.coroutines.selects

import androidx.annotation.Nullable
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@Nullable
public suspend inline fun <R> selectUnbiased(crossinline builder: SelectBuilder<R>.() -> Unit): R = suspendCoroutineUninterceptedOrReturn sc@ { cont ->
    val scope = UnbiasedSelectBuilderImpl(cont)
    try {
        builder(scope)
    } catch (e: Throwable) {
        scope.handleBuilderException(e)
    }
    scope.initSelectResult()
}
