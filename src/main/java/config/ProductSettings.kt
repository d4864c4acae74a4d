/*
 * Per-product identifiers, channel and service endpoints supplied by implementations.
 */
package config

interface ProductSettings {
    fun getProductId(): String?
    fun getAccountAppId(): Int
    fun getChannel(): String?
    fun getProductApiBaseUrl(): String?
    fun getBuglyAppId(): String
    fun getWebViewUaName(): String?
    fun getKibanaUrl(): String?
}
