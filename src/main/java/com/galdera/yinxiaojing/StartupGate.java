/*
 * Decides when MainActivity may show its main screen. start() initialises the shared runtime with
 * the app's brand settings against the account server and sends a logged-out user to login; the
 * first login (or an already logged-in user) runs the callback, once. Until then, a resume or back
 * press of the host while logged out reopens login.
 */
package com.galdera.yinxiaojing;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.rensatro.runtime.QkBrandConfig;
import com.rensatro.runtime.QkRuntime;
import com.rensatro.runtime.QkRuntimeEvent;

final class StartupGate {
    /** Preferences file and key through which a run points the account server address elsewhere. */
    static final String PREFS = "settings";
    static final String SERVER_URL = "server_url";

    private final Activity activity;
    private final Runnable onAllowed;
    private AutoCloseable listener;
    private boolean allowed;
    /** The host's first resume follows start() before the login screen it opened has come up. */
    private boolean loginOpening;

    StartupGate(Activity activity, Runnable onAllowed) {
        this.activity = activity;
        this.onAllowed = onAllowed;
    }

    void start() {
        listener = QkRuntime.INSTANCE.addListener(event -> {
            if (event instanceof QkRuntimeEvent.LoginChanged && ((QkRuntimeEvent.LoginChanged) event).getUser() != null) allow();
            if (event instanceof QkRuntimeEvent.InitializationChanged) {
                QkRuntimeEvent.InitializationChanged init = (QkRuntimeEvent.InitializationChanged) event;
                if (!init.getStatus().getInitialized()) QkRuntime.INSTANCE.showToast(activity, init.getStatus().getMessage());
            }
        });
        QkRuntime.INSTANCE.initialize(activity, brand());
        if (QkRuntime.INSTANCE.isLoggedIn()) {
            allow();
        } else {
            loginOpening = true;
            QkRuntime.INSTANCE.showLogin(activity);
        }
    }

    void onHostResumed() {
        if (loginOpening) { loginOpening = false; return; }
        if (!allowed && !QkRuntime.INSTANCE.isLoggedIn()) QkRuntime.INSTANCE.showLogin(activity);
    }

    void close() {
        if (listener == null) return;
        try { listener.close(); } catch (Exception ignored) {}
        listener = null;
    }

    private void allow() {
        if (allowed) return;
        allowed = true;
        onAllowed.run();
    }

    private QkBrandConfig brand() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        return new QkBrandConfig(
                activity.getString(R.string.app_name),
                setting("qk_product_version"),
                prefs.getString(SERVER_URL, setting("qk_verify_domain")),
                setting("qk_app_id"),
                setting("qk_app_key"),
                setting("qk_rc4_key"),
                ContextCompat.getColor(activity, R.color.app_primary),
                ContextCompat.getColor(activity, R.color.app_gold));
    }

    /** The settings are app resources without entries in the committed R class. */
    private String setting(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }
}
