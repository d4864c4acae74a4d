/*
 * Wraps a JSONObject whose put swallows JSONException, so callers build login results without
 * handling errors.
 */
package app.login

import org.json.JSONException
import org.json.JSONObject

/**
 * 登录结果数据构建器，生成回传给调用方的 JSON。
 */
class LoginResultBuilder {
    private val data = JSONObject()

    /**
     * A null value removes the key, as JSONObject.put does.
     */
    fun put(name: String?, value: Any?) {
        try {
            data.put(name, value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun putCode(code: Int) = put("code", code)

    fun putUserId(id: Long) = put("user_id", id)

    fun getData(): JSONObject? = data

    override fun toString(): String {
        return data.toString()
    }
}
