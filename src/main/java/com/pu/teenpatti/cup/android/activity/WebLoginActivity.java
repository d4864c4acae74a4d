/*
 * Runs a web-based third-party login in a full-screen WebView and hands the outcome back to the
 * caller through setResult. The page talks back through a WebJsbBridge exposed to JavaScript as
 * "JsBridge". A message with a userinfo object becomes RESULT_OK with user fields as extras, and a
 * main-frame load error becomes RESULT_FIRST_USER. Back presses are first offered to the page if
 * it registered for them. Lifecycle callbacks pause, resume and destroy the WebView.
 */
package com.pu.teenpatti.cup.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pu.teenpatti.cup.android.webview.CustomWebView;
import com.teenpattipkgames.android.R;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import app.login.LoginManager;

import app.jsbridge.MessageCallback;
import app.jsbridge.ResultCallback;
import app.jsbridge.VisibilityObserver;
import app.jsbridge.WebJsbBridge;

import codec.Logger;

public class WebLoginActivity extends AppCompatActivity implements MessageCallback {
    public static final String EXTRA_IS_LANDSCAPE = "is_landscape";
    public static final String EXTRA_URL = "url";
    public static String TAG = "WebLoginActivity";
    public VisibilityObserver jsBridge;
    public String url;
    public CustomWebView webView;

    /**
     * Always targets WebLoginActivity itself. Extras are merged after url, so a url inside extras
     * wins, and is_landscape is passed the same way.
     */
    @NotNull
    public static Intent createIntent(Context context, String url, Bundle extras) {
        Bundle args = new Bundle(9);
        args.putString(EXTRA_URL, url);
        Intent intent = new Intent(context, WebLoginActivity.class);
        if (extras != null) {
            args.putAll(extras);
        }
        intent.putExtras(args);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Every bridge message is treated as a login result. Text that is not a JSON object is only
     * logged, and the activity stays open.
     */
    @Override
    public void onMessage(@NonNull String msg) {
        Logger.log(TAG, "onJsThirdLogin");
        try {
            handleThirdLoginResult(new JSONObject(msg));
        } catch (JSONException e) {
            Logger.log(TAG, "onJsThirdLogin JSONException");
        }
    }

    /**
     * Inflates the layout itself, so it must run before loadUrl, which does nothing while webView
     * is null.
     */
    public final void initWebView() {
        setContentView(R.layout.activity_web_login);
        this.webView = findViewById(R.id.web_view);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failed subresources are ignored; only a failed page load ends the activity, with
                // RESULT_FIRST_USER and no data.
                if (request.isForMainFrame()) {
                    WebLoginActivity.this.setResult(RESULT_FIRST_USER, null);
                    WebLoginActivity.this.finish();
                }
            }
        });
        // The same bridge object is the JavaScript interface and the observer consulted by
        // onBackPressed.
        this.jsBridge = new WebJsbBridge(this.webView.getWebView(), this);
        this.webView.getWebView().addJavascriptInterface(this.jsBridge, "JsBridge");
    }

    public void loadUrl(String url) {
        if (this.webView == null) {
            return;
        }
        this.webView.loadUrl(url);
    }

    /**
     * Example: {"userinfo":{"token":"t1","uid":7,"email":"e1"}} yields extras token="t1", uid=7L,
     * email="e1", plus the raw object under "__userinfo". A missing token or uid becomes "" or 0.
     * Without a userinfo object, the result is still RESULT_OK but with null data.
     */
    public final void handleThirdLoginResult(JSONObject jsonObject) {
        final String KEY_USER_INFO = "__userinfo";
        Intent intent = null;
        JSONObject userInfo = jsonObject.optJSONObject("userinfo");
        Logger.log(TAG, "xlThirdLogin");
        if (userInfo != null) {
            intent = new Intent();
            intent.putExtra("token", userInfo.optString("token", ""));
            intent.putExtra("uid", userInfo.optLong("uid", 0L));
            // Only keys present in userinfo are copied, so any of these six extras may be absent.
            List<String> keys = Arrays.asList("username", "nickname", "email", "openid", "oauth_type", "pic");
            for (String key : keys) {
                if (userInfo.has(key)) {
                    intent.putExtra(key, userInfo.optString(key, ""));
                }
            }
            intent.putExtra(KEY_USER_INFO, userInfo.toString());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LoginManager.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // If the page registered a back handler, it decides through the callback. A reply with ret
        // true means the page handled back and the activity stays; any other reply exits.
        if (this.jsBridge != null && this.jsBridge.hasRegBackPressed()) {
            this.jsBridge.onBackPressed(new ResultCallback() {
                @Override
                public void onResult(@NonNull JSONObject data) {
                    if (data.optBoolean("ret", false)) {
                        return;
                    }
                    WebLoginActivity.this.exitActivity();
                }
            });
        } else {
            exitActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // requestWindowFeature must come before content is set, which happens inside initWebView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.url = getIntent().getStringExtra(EXTRA_URL);
        boolean isLandscape = getIntent().getBooleanExtra(EXTRA_IS_LANDSCAPE, false);
        // Without the extra, the requested orientation is left unchanged.
        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        initWebView();
        loadUrl(this.url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            this.webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.webView != null) {
            this.webView.pause();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedInstanceState.putString(EXTRA_URL, this.url);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.webView != null) {
            this.webView.resume();
        }
    }

    /**
     * Calls the superclass back handling directly, bypassing this class's override so the bridge
     * is not consulted again.
     */
    public final void exitActivity() {
        super.onBackPressed();
    }
}
