/*
 * Singleton product settings: every getter except the channel reads a key from one JSON config
 * built from the app_custom_info.json asset.
 */
package config

object ProductInfo : ProductSettings {

    const val defaultAppCoreId = "tp"

    /**
     * Built once, when the object is first initialized, and shared by every getter and by
     * getConfig.
     */
    private val config = JsonConfig.fromAssets("app_custom_info.json", defaultAppCoreId)

    override fun getProductId(): String? = config.optString("XL_PRODUCT_ID")

    override fun getAccountAppId(): Int = config.optInt("XL_ACCOUNT_APP_ID")

    /**
     * Hard-coded, so editing the asset never changes the channel.
     */
    override fun getChannel(): String? = "stable"

    override fun getProductApiBaseUrl(): String? = config.optString("XL_PRODUCT_API_BASE_URL")

    override fun getBuglyAppId(): String = config.optString("BUGLY_APP_ID")

    override fun getWebViewUaName(): String? = config.optString("XL_PRODUCT_WEB_VIEW_UA_NAME")

    override fun getKibanaUrl(): String? = config.optString("XL_PRODUCT_API_KIBANA_URL")

    fun getConfig(): JsonConfig {
        return config
    }

}
