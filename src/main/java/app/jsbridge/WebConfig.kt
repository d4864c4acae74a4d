/*
 * Keeps the hosts and URL schemes allowed for web pages. Sets saved in ConfigStore are loaded
 * once, at first use of the object. updateConfig stores the web_url object, merges it with those
 * sets and writes the merged sets back. Until updateConfig runs, getConfigString returns defaults
 * and the getters return only the stored values.
 */
package app.jsbridge

import app.core2.ConfigStore
import codec.AppContext
import org.json.JSONObject

object WebConfig {
    const val defaultHost: String = "http://webgame.example"

    /**
     * Filled only in init. Later saves do not update these in-memory sets.
     */
    private val whiteHosts = hashSetOf<String>()
    private val webSchemes = hashSetOf<String>()
    private var webConfig: JSONObject? = null

    fun getStore() = ConfigStore.getInstance(AppContext.getContext())

    /**
     * A missing key makes optString return "", and takeUnless turns that into null, so defValue is
     * returned. A missing web_url config also gives defValue.
     */
    fun getConfigString(key: String, defValue: String? = null) = webConfig?.optString(key).takeUnless { it.isNullOrEmpty() } ?: defValue

    init {
        getStore().getStringSet("js_api_white_hosts", null)?.let { whiteHosts.addAll(it) }
        getStore().getStringSet("web_schemes", null)?.let { webSchemes.addAll(it) }
    }

    fun updateConfig(dataJO: JSONObject): Boolean {
        webConfig = dataJO.optJSONObject("web_url")

        val hosts = getAllowedHosts()
        saveHosts(hosts)
        val schemes = getAllowedSchemes()
        saveSchemes(schemes)
        // Returns false whatever the input.
        return false
    }

    fun getAllowedHosts(): Set<String> {
        val hosts = hashSetOf<String>()
        // defaultHost is always included, so it is also always saved.
        hosts.add(defaultHost)
        hosts.addAll(whiteHosts)

        // Entries are read with optString, so non-string entries become their string form, and
        // empty strings are skipped.
        webConfig?.optJSONArray("js_api_white_hosts")?.run {
            for (i in 0 until length()) {
                val host = optString(i)
                if (host.isNotEmpty()) {
                    hosts.add(host)
                }
            }
        }
        return hosts
    }

    fun getAllowedSchemes(): Set<String> {
        val hosts = hashSetOf<String>()
        hosts.addAll(webSchemes)

        webConfig?.optJSONArray("web_schemes")?.run {
            for (i in 0 until length()) {
                val host = optString(i)
                if (host.isNotEmpty()) {
                    hosts.add(host)
                }
            }
        }
        return hosts
    }

    fun saveHosts(hosts: Collection<String>) {
        // The stored set is replaced, not merged.
        getStore().putStringSet("js_api_white_hosts", hosts.toSet())
    }
    fun saveSchemes(list: Collection<String>) {
        getStore().putStringSet("web_schemes", list.toSet())
    }
}
