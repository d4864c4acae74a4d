package app.upi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

import app.jsbridge.JsBridge;

public class UpiPayLauncher {

    public static final String LOG_TAG = "UPI_PAY_LOG";

    /**
     * 通用方法：解析UPI URL，构建指定应用的Intent，并跳转
     * @param upiUrl 原始的upi:// 链接
     * @param scheme 目标应用的支付链接前缀
     * @param appPackage 目标应用的包名
     */
    public static void launchUpiApp(Cocos2dxActivity activity, String upiUrl, String scheme, String appPackage) {
        Uri uri = Uri.parse(scheme);
        Uri.Builder builder = uri.buildUpon();

        String queryParamsString = upiUrl.replace("upi://pay?", "");

        builder.encodedQuery(queryParamsString);

        Uri finalUri = builder.build();

        Intent intent = new Intent(Intent.ACTION_VIEW, finalUri);
        startIntentOrStore(activity, intent, appPackage);
    }

    /**
     * name and url must not be null, since isEmpty is called on them directly. Names match
     * case-sensitively, and any other name is only logged.
     */
    public static void payWithApp(String name,String url) {

        Cocos2dxActivity activity  = JsBridge.INSTANCE.getActivity();

        if (name.isEmpty() || url.isEmpty())
        {
            Log.d(LOG_TAG,"Invalid input: name or url is empty:"+ String.format("name-%s, url-%s,",name,url));
            return;
        }

        switch (name) {
            case "gpay":
                launchUpiApp(activity,url,"gpay://upi/pay", "com.google.android.apps.nbu.paisa.user");
                break;
            case "paytm":
                launchUpiApp(activity,url,"paytmmp://pay", "net.one97.paytm");
                break;
            case "phonepe":
                launchUpiApp(activity,url,"phonepe://pay", "com.phonepe.app");
                break;
            case "all":
               callwithAllPays(activity,url);
                break;
            default:
                Log.d(LOG_TAG,"callWithUpiPays: " + String.format("Unknown payment app name-%s, url-%s,",name,url));
                break;
        }
    }

    /**
     * 调用Android系统提供的upi radio 准来选择第三方支付 app
     * @param upiUrl 原始的upi:// 链接
     */
    public static void callwithAllPays(Cocos2dxActivity activity, String upiUrl) {

        Uri uri = Uri.parse(upiUrl);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri); // 设置 UPI URI 数据

        // 检查是否有应用可以处理此 Intent
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // 启动 Activity，系统将弹窗让用户选择应用
            startActivitySafely(activity,intent);
        } else {
            Log.d(LOG_TAG,"callwithAllPays:No app can handle this intent-" + upiUrl);
        }
    }

    /**
     * 辅助方法：启动Intent或跳转到应用商店
     * @param intent 要启动的Intent
     * @param appPackage 目标应用的包名
     */
    public static void startIntentOrStore(Cocos2dxActivity activity, Intent intent, String appPackage) {
        // 1. 检查目标应用是否已安装并能处理此Intent
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            // 2. 应用未安装，跳转到应用商店
            Uri storeUri = Uri.parse("market://details?id=" + appPackage);
            // The store intent replaces the payment intent and is not checked itself, so a device
            // without a market handler ends in the caught ActivityNotFoundException.
            intent = new Intent(Intent.ACTION_VIEW, storeUri);
        }

        // 3. 安全地启动Intent
        startActivitySafely(activity,intent);
    }

    /**
     * 安全地启动一个Activity
     * @param intent 要启动的Intent
     */
    public static void startActivitySafely(Cocos2dxActivity activity, Intent intent) {
        // Only ActivityNotFoundException is caught; other exceptions from startActivity propagate
        // to the caller.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Activity not found: " + e.getMessage());
        }
    }
}
