/*
 * Declares a single-method callback that receives JSON data as a string.
 */
package app.jsbridge

interface MessageCallback {
    fun onMessage(jsonData: String)
}
