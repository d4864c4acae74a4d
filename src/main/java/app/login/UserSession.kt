/*
 * Holds the signed-in user's token, signature key and id in memory; update replaces all three
 * together.
 */
package app.login

import org.json.JSONObject

/**
 * 当前登录用户会话（token / signature_key / user_id）。
 */
object UserSession {
    private var token: String? = null
    private var signatureKey: String? = null
    private var userId: Long = 0

    fun update(jsonObject: JSONObject) {
        // optString and optLong give "" and 0 for missing keys, so the getters' fallbacks apply
        // only before the first update.
        this.token = jsonObject.optString("token")
        this.signatureKey = jsonObject.optString("signature_key")
        this.userId = jsonObject.optLong("user_id")
    }

    fun getToken(): String = token ?: ""

    fun getSignatureKey(): String = signatureKey ?: ""

    fun getUserId(): Long = userId
}
