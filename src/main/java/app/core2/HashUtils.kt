package app.core2

import java.security.MessageDigest

object HashUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    @JvmStatic
    fun hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
