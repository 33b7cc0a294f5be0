/*
 * The app-level actions that the page asks for, exposed to its scripts as AppWindowHost: open the
 * feedback screen, and log out (MainActivity then hides the page and opens login).
 */
package com.galdera.yinxiaojing;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.rensatro.runtime.QkFeedbackActivity;
import com.rensatro.runtime.QkRuntime;

final class AppWindowHost {
    private final Activity activity;

    AppWindowHost(Activity activity) { this.activity = activity; }

    @JavascriptInterface
    public void openFeedback() {
        activity.runOnUiThread(() -> activity.startActivity(new Intent(activity, QkFeedbackActivity.class)));
    }

    @JavascriptInterface
    public void logout() {
        activity.runOnUiThread(QkRuntime.INSTANCE::logout);
    }
}
