/*
 * Receives the result of a call as a JSONObject.
 */
package app.jsbridge

import org.json.JSONObject

interface ResultCallback {
    fun onResult(returnData: JSONObject)
}
