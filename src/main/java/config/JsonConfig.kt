/*
 * Reads a JSON asset and exposes one named section through lenient lookups.
 */
package config

import codec.AppContext
import org.json.JSONObject

/**
 * A JSON asset whose section named by coreId holds the values.
 */
class JsonConfig(private val values: JSONObject) {

    fun optString(key: String): String = values.optString(key)

    fun optInt(key: String): Int = values.optInt(key)

    companion object {
        @JvmStatic
        fun fromAssets(name: String, coreId: String): JsonConfig {
            val text = AppContext.getAppContext().assets.open(name).bufferedReader().use { it.readText() }
            // getJSONObject throws when coreId is absent or not an object; afterwards missing keys
            // give "" or 0.
            return JsonConfig(JSONObject(text).getJSONObject(coreId))
        }
    }
}
