package app.core2

import java.net.URLEncoder

object UriUtil {

    @JvmStatic
    fun encode(text: String?): String = URLEncoder.encode(text ?: "", "UTF-8")

    /**
     * Appends an encoded query after "?" or "&" as the url needs; an empty query leaves it as is.
     */
    @JvmStatic
    fun appendQueryString(url: String?, query: String?): String {
        if (url == null || query.isNullOrEmpty()) return url ?: ""
        val separator = when {
            !url.contains('?') -> "?"
            url.endsWith("?") || url.endsWith("&") -> ""
            else -> "&"
        }
        return url + separator + query
    }
}
