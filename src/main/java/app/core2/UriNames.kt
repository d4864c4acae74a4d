package app.core2

object UriNames {

    /**
     * A file name made from a URI string: the same URI always gives the same name.
     */
    @JvmStatic
    fun toFileName(uri: String): String = HashUtils.hash(uri)
}
