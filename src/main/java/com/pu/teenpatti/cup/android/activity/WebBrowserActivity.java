/*
 * Shows a web page in a WebFragment under one of two toolbars, or none, driven by intent extras.
 * Callers build the intent with createIntent, directly or through launch, startWithFlags, start or
 * createDarkModeIntent. In onCreate, processIntent first lets the URL's query set the orientation
 * and rewrite the mode extras. innerMode is read next; it decides which app bar and views
 * initViews binds and whether the TitleBarCallback methods do anything. The fragment is added
 * under TAG so onNewIntent can find it again. Back presses go to visible WebFragments first, and
 * activity results are passed to fragments, RouteManager and LoginManager.
 */
package com.pu.teenpatti.cup.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.teenpattipkgames.android.R;

import java.util.List;

import app.login.LoginManager;

import app.core2.WindowSetup;

import jsbridge.RouteManager;
import jsbridge.TitleBarCallback;
import jsbridge.WebFragment;

public class WebBrowserActivity extends AppCompatActivity implements TitleBarCallback {
    public static final String EXTRA_DARK_MODE = "dark_mode";
    public static final String EXTRA_ENABLE_CAPTURE = "enableCapture";
    /**
     * createIntent writes the literal "innner", which equals this key, so reads through
     * EXTRA_INNER find the mode it stored.
     */
    public static final String EXTRA_INNER = "innner";
    public static final String EXTRA_SHOW_PROGRESS_BAR = "showProgressBar";
    public static final String EXTRA_STATUSBAR_TRANSPARENT = "statusbarTransparent";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";
    /**
     * Values of the innner extra: 0 shows app_bar_layout, 1 shows app_bar_layout_1, and 2 hides
     * both (see initViews).
     */
    public static final int INNER_ALTERNATE = 1;
    public static final int INNER_IMMERSIVE = 2;
    public static final int INNER_STANDARD = 0;
    public static final String TAG = "WebBrowser";
    public AppBarLayout appBarLayout;
    public AppBarLayout appBarLayoutAlt;
    /**
     * Set in onCreate and onNewIntent. A value outside 0 to 2 makes isStandardMode false and
     * matches no case in initViews.
     */
    public int innerMode;
    public Button rightButton;
    public ImageView rightImageView;
    public TextView titleView;
    public FrameLayout webContentContainer;

    /**
     * The intent targets whatever class RouteManager reports as the browser, which need not be
     * this class.
     */
    public static void launch(Context context, String title, String url, boolean showProgressBar, int mode, boolean transparent, boolean enableCapture, Bundle extras) {
        context.startActivity(createIntent(context, title, url, showProgressBar, mode, transparent, enableCapture, extras));
    }

    public static void startWithFlags(Context context, String title, String url, boolean showProgressBar, int mode, boolean transparent, boolean enableCapture) {
        launch(context, title, url, showProgressBar, mode, transparent, enableCapture, null);
    }

    /**
     * Convenience entry with status bar transparency and capture both off and no extra bundle.
     */
    public static void start(Context context, String title, String url, boolean showProgressBar, int mode) {
        startWithFlags(context, title, url, showProgressBar, mode, false, false);
    }

    /**
     * The bundle is merged last in createIntent, so dark_mode=true reaches the new activity;
     * onCreate also treats a missing dark_mode as true.
     */
    public static Intent createDarkModeIntent(Context context, String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("dark_mode", true);
        return createIntent(context, title, url, true, 0, false, false, bundle);
    }

    /**
     * Packs title, url, showProgressBar, mode, enableCapture and transparent under their keys,
     * then copies extras over them. So a caller's bundle can override any of them: extras holding
     * url=B replaces the url argument A.
     */
    public static Intent createIntent(Context context, String title, String url, boolean showProgressBar, int mode, boolean transparent, boolean enableCapture, Bundle extras) {
        Bundle args = new Bundle(9);
        args.putString("title", title);
        args.putString("url", url);
        args.putBoolean("showProgressBar", showProgressBar);
        args.putInt("innner", mode);
        args.putBoolean("enableCapture", enableCapture);
        args.putBoolean("statusbarTransparent", transparent);
        Intent intent = new Intent(context, RouteManager.getInstance().getBrowserClass());
        if (extras != null) {
            args.putAll(extras);
        }
        intent.putExtras(args);
        // Starting an activity from a non-Activity context, such as an Application or Service,
        // requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Ignored in immersive mode, where the title view belongs to a hidden app bar.
     */
    @Override
    public void setTitle(String title) {
        if (isStandardMode()) {
            this.titleView.setText(title);
        }
    }

    @Override
    public void hideRightButtons() {
        if (isStandardMode()) {
            this.rightButton.setVisibility(View.GONE);
            this.rightImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The title is set even when color is empty; in that case the text color is left unchanged.
     */
    @Override
    public void setTitleAndColor(String title, String color) {
        if (isStandardMode()) {
            this.titleView.setText(title);
            if (TextUtils.isEmpty(color)) {
                return;
            }
            // Bare hex gets a leading '#' so Color.parseColor accepts it: "ff0000" becomes
            // "#ff0000", while "#ff0000" or "red" pass through as given. parseColor throws
            // IllegalArgumentException for strings it cannot read.
            if (!color.startsWith("#") && color.matches("[0-9a-fA-F]+")) {
                color = "#".concat(color);
            }
            this.titleView.setTextColor(Color.parseColor(color));
        }
    }

    /**
     * Runs from onCreate before innerMode is read. That way the URL query can change the
     * orientation and overwrite the mode extras that onCreate then reads.
     */
    public final void processIntent() {
        applyOrientation();
        if (getIntent() == null) {
            return;
        }
        String targetUrl = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(targetUrl)) {
            return;
        }
        applyImmersiveFlags(Uri.parse(targetUrl), getIntent());
    }

    /**
     * Only the exact value "1" triggers the override. For a URL with ?xl_immersion=1, the intent
     * gets innner=2 and statusbarTransparent=true, replacing what the caller passed. Any other
     * value, or a missing parameter, leaves the extras as they were.
     */
    public final void applyImmersiveFlags(Uri uri, Intent intent) {
        if (uri == null) {
            return;
        }
        String immersiveParam = uri.getQueryParameter("xl_immersion");
        if ("1".equals(immersiveParam)) {
            intent.putExtra(EXTRA_INNER, INNER_IMMERSIVE);
            intent.putExtra(EXTRA_STATUSBAR_TRANSPARENT, true);
        }
    }

    /**
     * True for modes 0 and 1, the two with a visible toolbar. False for 2 and any other value,
     * which turns setTitle, hideRightButtons and setTitleAndColor into no-ops.
     */
    public final boolean isStandardMode() {
        return this.innerMode == INNER_ALTERNATE || this.innerMode == INNER_STANDARD;
    }

    /**
     * Requires innerMode to be set and the layout already inflated, because every field here comes
     * from findViewById.
     */
    public final void initViews() {
        this.webContentContainer = findViewById(R.id.web_content);
        this.appBarLayout = findViewById(R.id.app_bar_layout);
        this.appBarLayoutAlt = findViewById(R.id.app_bar_layout_1);
        switch (this.innerMode) {
            case INNER_STANDARD:
                this.appBarLayout.setVisibility(View.VISIBLE);
                this.appBarLayoutAlt.setVisibility(View.GONE);
                this.titleView = findViewById(R.id.toolbar_title);
                this.rightButton = findViewById(R.id.toolbar_right_btn);
                this.rightImageView = findViewById(R.id.toolbar_right_image);
                break;
            case INNER_ALTERNATE:
                this.appBarLayout.setVisibility(View.GONE);
                this.appBarLayoutAlt.setVisibility(View.VISIBLE);
                this.titleView = findViewById(R.id.toolbar_title_1);
                this.rightButton = findViewById(R.id.toolbar_right_btn_1);
                this.rightImageView = findViewById(R.id.toolbar_right_image_1);
                break;
            // Immersive mode still binds the standard bar's title and button, although that bar is
            // hidden, so applyThemeColor has views to style.
            case INNER_IMMERSIVE:
                this.appBarLayout.setVisibility(View.GONE);
                this.appBarLayoutAlt.setVisibility(View.GONE);
                this.titleView = findViewById(R.id.toolbar_title);
                this.rightButton = findViewById(R.id.toolbar_right_btn);
                this.rightImageView = findViewById(R.id.toolbar_right_image);
                break;
        }
        setupToolbar(true);
        // Both app bars are padded by the status bar height so their toolbars sit below a
        // transparent status bar.
        this.appBarLayout.setPadding(0, WindowSetup.getStatusBarHeight(this), 0, 0);
        this.appBarLayoutAlt.setPadding(0, WindowSetup.getStatusBarHeight(this), 0, 0);
        // The web content itself is pushed below the status bar only in immersive mode, and only
        // when RouteManager enables it. Otherwise the page draws under the status bar.
        if (this.innerMode == INNER_IMMERSIVE && RouteManager.getInstance().isImmersiveEnabled()) {
            this.webContentContainer.setPadding(0, WindowSetup.getStatusBarHeight(this), 0, 0);
        }
        addWebFragment();
    }

    /**
     * Installs the visible mode's Toolbar as the action bar: toolbar_1 for mode 1, toolbar for
     * mode 0. The back icon is chosen the same way. In immersive mode nothing is installed.
     */
    public void setupToolbar(boolean showBackBtn) {
        if (!isStandardMode()) {
            return;
        }
        Toolbar toolbar = this.innerMode == INNER_ALTERNATE ? findViewById(R.id.toolbar_1) : findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBackBtn);
            actionBar.setDisplayShowHomeEnabled(showBackBtn);
            if (this.innerMode == INNER_ALTERNATE) {
                actionBar.setHomeAsUpIndicator(R.drawable.tp_ic_back);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.tp_ic_back_black);
            }
        }
    }

    /**
     * All intent extras, including title, url and showProgressBar, become the fragment's
     * arguments. The TAG tag is what onNewIntent later looks up.
     */
    public void addWebFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, WebFragment.newInstance(getIntent().getExtras()), TAG);
        transaction.commit();
    }

    public final void applyOrientation() {
        // Without an intent or a URL, the requested orientation is not touched at all.
        if (getIntent() == null) {
            return;
        }
        String targetUrl = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(targetUrl)) {
            return;
        }
        // The xl_orientation value is used as a raw ActivityInfo orientation constant:
        // "?xl_orientation=0" gives 0, SCREEN_ORIENTATION_LANDSCAPE. A missing or non-numeric
        // value makes parseInt throw NumberFormatException, which is caught, so portrait is kept.
        String orientationParam = Uri.parse(targetUrl).getQueryParameter("xl_orientation");
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        try {
            orientation = Integer.parseInt(orientationParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Results go to every attached fragment of this activity, then to RouteManager and
     * LoginManager. So each of them sees every request code, not only its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f != null && f.isAdded() && f.getActivity() != null && f.getActivity() == this) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
        RouteManager.getInstance().dispatchActivityResult(this, requestCode, resultCode, data);
        LoginManager.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Visible WebFragments get the first chance to consume back, and the first one returning true
     * stops the loop. Only if none does is the default back behaviour run. If anything throws
     * along the way, the activity is finished instead.
     */
    @Override
    public void onBackPressed() {
        boolean handled = false;
        try {
            if (!isDestroyed()) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null) {
                    List<Fragment> fragments = fm.getFragments();
                    if (fragments != null) {
                        for (Fragment f : fragments) {
                            if (f != null && f.isAdded() && f.getUserVisibleHint() && (f instanceof WebFragment) && f.getActivity() != null && f.getActivity() == this) {
                                handled = ((WebFragment) f).handleBackPressed();
                                if (handled) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (!handled) {
                super.onBackPressed();
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean transparent = false;
        // Must come before innerMode is read below, since it may rewrite the innner and
        // statusbarTransparent extras.
        processIntent();
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // enableSlowWholeDocumentDraw only takes effect before any WebView is created, hence it
        // runs before setContentView and the fragment.
        if (intent.getBooleanExtra("enableCapture", false)) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.tp_activity_web_browser);
        if (getIntent() != null) {
            this.innerMode = getIntent().getIntExtra(EXTRA_INNER, INNER_STANDARD);
            transparent = getIntent().getBooleanExtra(EXTRA_STATUSBAR_TRANSPARENT, false);
        }
        // Mode 1 always gets a transparent status bar; other modes get one only when the extra
        // asks for it.
        WindowSetup.setTransparentStatusBar(this, this.innerMode == INNER_ALTERNATE || transparent);
        // initViews needs innerMode and the inflated layout, and applyThemeColor then needs the
        // views it bound.
        initViews();
        // A missing dark_mode extra counts as true, which takes the isLight branch of
        // applyThemeColor.
        applyThemeColor(getIntent().getBooleanExtra("dark_mode", true));
        // This indicator is set last, so it replaces the ones chosen by setupToolbar and
        // applyThemeColor whenever an action bar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.tp_browser_ic_arrow_left_dark);
        }
    }

    /**
     * Reuses the existing fragment instead of adding another. Only title, url and showProgressBar
     * are passed on, with showProgressBar defaulting to true. If no WebFragment carries TAG, the
     * new intent has no effect.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(TAG);
            if (existingFragment instanceof WebFragment) {
                WebFragment webFragment = (WebFragment) existingFragment;
                String newTitle = intent.getStringExtra("title");
                String newUrl = intent.getStringExtra("url");
                boolean showProgressBar = intent.getBooleanExtra("showProgressBar", true);
                this.innerMode = intent.getIntExtra(EXTRA_INNER, INNER_STANDARD);
                webFragment.updateContent(newTitle, newUrl, showProgressBar);
            }
        }
    }

    /**
     * The toolbar's up arrow goes through the same path as the back key, including the WebFragment
     * check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing without an action bar, so the title and button keep their layout colors. With
     * isLight, it uses the black back icon and a fixed ARGB color for title and button; otherwise
     * the other icon and white text.
     */
    public void applyThemeColor(boolean isLight) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isLight) {
                actionBar.setHomeAsUpIndicator(R.drawable.tp_ic_back_black);
                this.titleView.setTextColor(-13816531);
                this.rightButton.setTextColor(-13816531);
                return;
            }
            actionBar.setHomeAsUpIndicator(R.drawable.tp_ic_back);
            this.titleView.setTextColor(Color.WHITE);
            this.rightButton.setTextColor(Color.WHITE);
        }
    }
}
