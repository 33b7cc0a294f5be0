/*
 * Shows a local web page in a WebView behind an animated splash, and reveals it only after the
 * page has loaded, a minimum splash time has passed and the main screen has been allowed.
 * Permission comes from the startup gate's callback or from a login event in the shared runtime.
 * The page callback, the splash timers, the gate and the login listener all set shared flags and
 * then call maybeReveal, which fades the page in at most once. A logout after permission was
 * granted hides the WebView and opens login again until a new login event restores it.
 */
package com.galdera.yinxiaojing;

import android.annotation.SuppressLint;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.rensatro.runtime.QkRuntime;
import com.rensatro.runtime.QkRuntimeEvent;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private View splash, splashLogo, splashTitle;
    private ProgressBar splashBar;
    private SoundHost soundHost;
    private AppWindowHost appWindowHost;
    private AccountHost accountHost;
    private StartupGate startupGate;
    private AutoCloseable loginListener;
    /** The splash logo's endless breathing, stopped once the splash is gone or the activity ends. */
    private ObjectAnimator breathe;
    /**
     * revealed makes the reveal one-shot; loginRequired is set only when a logout happens after
     * mainAllowed was granted.
     */
    private boolean pageReady = false, minElapsed = false, mainAllowed = false, revealed = false, loginRequired = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyImmersive();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.root);
        // Decor no longer fits system windows, so without this padding the bottom of the content
        // would sit under the navigation bar; the comparison skips setPadding when the value is
        // unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            if (v.getPaddingBottom() != bottom) v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);

        webView = findViewById(R.id.webView);
        splash = findViewById(R.id.splash);
        splashLogo = findViewById(R.id.splashLogo);
        splashTitle = findViewById(R.id.splashTitle);
        splashBar = findViewById(R.id.splashBar);
        webView.setBackgroundColor(Color.parseColor("#F5F8F5"));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The page stays invisible until maybeReveal fades it to full alpha.
        webView.setAlpha(0f);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        soundHost = new SoundHost(this, webView);
        appWindowHost = new AppWindowHost(this);
        accountHost = new AccountHost(webView);
        // Page scripts reach these objects under the names given here.
        webView.addJavascriptInterface(soundHost, "AndroidHost");
        webView.addJavascriptInterface(appWindowHost, "AppWindowHost");

        // Only LoginChanged events are handled, and the work is posted to the UI thread because it
        // touches views and the shared flags.
        loginListener = QkRuntime.INSTANCE.addListener(event -> {
            if (!(event instanceof QkRuntimeEvent.LoginChanged)) return;
            runOnUiThread(() -> {
                if (QkRuntime.INSTANCE.isLoggedIn()) {
                    // The WebView is made visible again only if an earlier logout hid it; on a
                    // first login it was never hidden.
                    boolean recovered = loginRequired;
                    loginRequired = false; mainAllowed = true;
                    if (recovered) webView.setVisibility(View.VISIBLE);
                    maybeReveal(false);
                } else if (mainAllowed) {
                    loginRequired = true; mainAllowed = false;
                    webView.setVisibility(View.INVISIBLE);
                    QkRuntime.INSTANCE.showLogin(this);
                }
            });
        });

        webView.setWebViewClient(new WebViewClient() {
            // The account host is refreshed only after the page has loaded.
            @Override public void onPageFinished(WebView view, String url) {
                pageReady = true;
                accountHost.refresh();
                maybeReveal(false);
            }
        });
        webView.loadUrl("file:///android_asset/www/index.html?app=1");
        // The gate's callback grants the main screen and clears any pending login requirement.
        startupGate = new StartupGate(this, () -> {
            mainAllowed = true;
            loginRequired = false;
            maybeReveal(false);
        });
        accountHost.start();
        startupGate.start();
        startSplash();
    }

    /**
     * Content is drawn under transparent system bars with both bars kept visible; this is
     * re-applied whenever the window regains focus.
     */
    private void applyImmersive() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        c.show(WindowInsetsCompat.Type.systemBars());
        c.setAppearanceLightNavigationBars(true);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) applyImmersive(); }
    /**
     * Activity results are passed on to the sound host.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (soundHost != null) soundHost.onActivityResult(requestCode, resultCode, data); }

    private void startSplash() {
        splashLogo.setAlpha(0f); splashLogo.setScaleX(.86f); splashLogo.setScaleY(.86f);
        splashTitle.setAlpha(0f); splashTitle.setTranslationY(10f);
        splashBar.setProgress(0);
        splashLogo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(560).setInterpolator(new OvershootInterpolator(1.08f)).start();
        breathe = ObjectAnimator.ofFloat(splashLogo, View.TRANSLATION_Y, 0f, -5f, 0f);
        breathe.setStartDelay(600); breathe.setDuration(1600); breathe.setRepeatCount(ValueAnimator.INFINITE); breathe.setRepeatMode(ValueAnimator.RESTART); breathe.setInterpolator(new DecelerateInterpolator()); breathe.start();
        splashTitle.animate().alpha(1f).translationY(0f).setStartDelay(120).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
        ValueAnimator bar = ValueAnimator.ofInt(0, 100); bar.setDuration(1400); bar.setInterpolator(new DecelerateInterpolator());
        bar.addUpdateListener(a -> splashBar.setProgress(((Integer) a.getAnimatedValue())));
        bar.start();
        // The splash stays for at least 1500 ms, even if the page finishes sooner.
        splash.postDelayed(() -> { minElapsed = true; maybeReveal(false); }, 1500);
        // This later retry also passes false, so it still needs pageReady and minElapsed; it only
        // re-checks the conditions.
        splash.postDelayed(() -> maybeReveal(false), 6000);
    }

    /**
     * force skips only the pageReady/minElapsed check, never the mainAllowed or revealed checks.
     * For example, if the page finishes at 800 ms, the call returns early; the 1500 ms timer then
     * finds both flags true and reveals if main is allowed.
     */
    private void maybeReveal(boolean force) {
        if (revealed || !mainAllowed) return;
        if (!force && !(pageReady && minElapsed)) return;
        revealed = true;
        webView.animate().alpha(1f).setDuration(260).start();
        // The splash is set to GONE once its fade ends, so it stops covering the WebView, and its
        // logo stops breathing.
        splash.animate().alpha(0f).setDuration(300).withEndAction(() -> { splash.setVisibility(View.GONE); breathe.cancel(); }).start();
    }
    /**
     * On resume the gate is notified, and if a logout is still unresolved the page is hidden again
     * and login is reopened.
     */
    @Override protected void onResume() { super.onResume(); if (startupGate != null) startupGate.onHostResumed(); if (loginRequired && !QkRuntime.INSTANCE.isLoggedIn()) { webView.setVisibility(View.INVISIBLE); QkRuntime.INSTANCE.showLogin(this); } }
    @Override public void onBackPressed() {
        // Back is swallowed while login is required or the user is logged out; the gate is
        // notified instead of the activity closing.
        if (loginRequired || !QkRuntime.INSTANCE.isLoggedIn()) { if (startupGate != null) startupGate.onHostResumed(); return; }
        super.onBackPressed();
    }
    /**
     * Teardown stops the splash breathing, closes the gate, the login listener (its close errors are
     * ignored) and the account host, then loads a blank page before destroying the WebView.
     */
    @Override protected void onDestroy() { if (breathe != null) breathe.cancel(); if (startupGate != null) startupGate.close(); if (loginListener != null) { try { loginListener.close(); } catch (Exception ignored) {} loginListener = null; } if (accountHost != null) accountHost.close(); if (webView != null) { webView.loadUrl("about:blank"); webView.destroy(); } super.onDestroy(); }
}
