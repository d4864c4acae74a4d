/*
 * Builds web page URLs from AppConfig values. BASE_URL is read once, and the feedback, asset,
 * recharge and withdraw getters append a fixed path to it. The privacy and terms getters first try
 * their own config entry, then fall back to BASE_URL plus a path that carries the URL-encoded app
 * name.
 */
package app.url;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.teenpattipkgames.android.R;

import codec.AppContext;
import app.core2.UriUtil;
import config.AppConfig;

public class UrlConfig {

    /**
     * Evaluated once, during class initialization, so later changes to TP_H5_URL_BASE do not reach
     * any URL built here.
     */
    public static final String BASE_URL = AppConfig.getInstance().getConfigValue("TP_H5_URL_BASE");

    public static String getPrivacyUrl() {
        String url = AppConfig.getInstance().getConfigValue("URL_USER_PRIVACY");
        // Any value starting with "http" is kept, so https values pass too. An empty value or one
        // like "/privacy" falls back to the built URL.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            url = BASE_URL + "/activity/gp/privacy/index.html?product_name=" + UriUtil.encode(getAppName());
        }
        return url;
    }

    public static String getTermsUrl() {
        String url = AppConfig.getInstance().getConfigValue("URL_USER_TERMS");
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            url = BASE_URL + "/activity/gp/userAgreement/index.html?product_name=" + UriUtil.encode(getAppName());
        }
        return url;
    }

    @NonNull
    public static String getAppName() {
        // Reads the app_name string resource through the Application held by AppContext.
        return AppContext.getApplication().getString(R.string.app_name);
    }

    public static String getFeedbackUrl() {
        return BASE_URL + "/help/feedback";
    }

    public static String getAssetDetailUrl() {
        return BASE_URL + "/asset/detail";
    }
    public static String getRechargeUrl() {
        return BASE_URL + "/recharge/amount?scene=0";
    }

    public static String getWithdrawUrl() {
        return BASE_URL + "/withdraw/option";
    }
}
