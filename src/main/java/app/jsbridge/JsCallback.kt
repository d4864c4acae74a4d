package app.jsbridge

/**
 * Completes one bridge call with its result.
 */
fun interface JsCallback<T> {
    fun complete(result: T)
}
