/*
 * Turns an incoming link into a web page and then finishes at once. A supported URI whose path
 * matches one of six settings paths opens that path's configured URL, with the link's query
 * carried over. Supported URIs with any other path open nothing. Unsupported URIs open unchanged.
 * Every page opens in WebBrowserActivity through its dark-mode intent.
 */
package com.pu.teenpatti.cup.android.activity

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import app.core2.UriUtil
import app.url.UrlConfig
import route.AppLinkRouter

class WebPageDispatchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri: Uri? = intent.data
        if (uri != null) {
            dispatchUri(uri)
        }
        // finish() runs whether or not the intent carried data, so a launch without a URI simply
        // closes.
        this.finish()
    }

    fun dispatchUri(uri: Uri) {
        if (AppLinkRouter.isSupportedUri(uri)) {
            // A null path becomes empty, which matches no branch below, so nothing is opened.
            val path = uri.path ?: ""
            when (path) {
                "/settings/balance" -> {
                    //余额详情
                    val assetUrl = UrlConfig.getAssetDetailUrl()
                    openWebPage(assetUrl, uri)
                }
                "/settings/privacy" -> {
                    //隐私协议
                    val privacyUrl = UrlConfig.getPrivacyUrl()
                    openWebPage(privacyUrl, uri)
                }

                "/settings/terms" -> {
                    //用户协议
                    val termsUrl = UrlConfig.getTermsUrl()
                    openWebPage(termsUrl, uri)
                }
                "/settings/feedback" -> {
                    //反馈
                    val feedbackUrl = UrlConfig.getFeedbackUrl()
                    openWebPage(feedbackUrl, uri)
                }

                "/settings/recharge" -> {
                    //充值
                    val rechargeUrl = UrlConfig.getRechargeUrl()
                    openWebPage(rechargeUrl, uri)
                }
                "/settings/withdraw" -> {
                    //提现
                    val withdrawUrl = UrlConfig.getWithdrawUrl()
                    openWebPage(withdrawUrl, uri)
                }
            }
        } else {
            // The whole URI string is passed through, including its scheme and query.
            startActivity(WebBrowserActivity.createDarkModeIntent(this, "", uri.toString()))
        }
    }

    fun openWebPage(url: String, uri: Uri) {
        var finalUrl = url
        // Example: a link to /settings/recharge?from=push opens the recharge URL with from=push
        // appended through UriUtil; the query is passed in its still-encoded form.
        if (!TextUtils.isEmpty(uri.encodedQuery)) {
            finalUrl = UriUtil.appendQueryString(finalUrl, uri.encodedQuery)
        }
        startActivity(WebBrowserActivity.createDarkModeIntent(this, "", finalUrl))
    }
}
