package app.jsbridge

/**
 * What a page opener passes to WebViewLauncher: the URL plus the optional title, source, extra
 * data and title bar colour; each setter returns this for chaining.
 */
class WebParams(private val url: String) {
    private var title: String? = null
    private var from: String? = null
    private var extraData: String? = null
    private var bgColor: String? = null

    fun setTitle(title: String?): WebParams = apply { this.title = title }

    fun setFrom(from: String?): WebParams = apply { this.from = from }

    fun setExtraData(extraData: String?): WebParams = apply { this.extraData = extraData }

    fun setBgColor(bgColor: String?): WebParams = apply { this.bgColor = bgColor }

    fun getUrl(): String = url

    /**
     * The extra data handed on to the page (the web dialog's h5_extra_data).
     */
    fun getJsonParams(): String? = extraData
}
