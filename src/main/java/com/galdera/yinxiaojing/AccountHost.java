/*
 * Hands the logged-in user of the shared runtime to the page in the WebView: after each page load
 * (MainActivity calls refresh) and on every login change while started. The page receives it as
 * window.onAccount(user), or null when nobody is logged in.
 */
package com.galdera.yinxiaojing;

import android.webkit.WebView;

import com.rensatro.runtime.QkRuntime;
import com.rensatro.runtime.QkRuntimeEvent;
import com.rensatro.runtime.QkUser;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountHost {
    private final WebView webView;
    private AutoCloseable listener;

    AccountHost(WebView webView) { this.webView = webView; }

    void start() {
        listener = QkRuntime.INSTANCE.addListener(event -> {
            if (event instanceof QkRuntimeEvent.LoginChanged) webView.post(this::refresh);
        });
    }

    void refresh() {
        QkUser user = QkRuntime.INSTANCE.currentUser();
        String json = "null";
        if (user != null) {
            try {
                json = new JSONObject()
                        .put("userId", user.getUserId())
                        .put("account", user.getAccount())
                        .put("nickname", user.getNickname())
                        .put("points", user.getPoints())
                        .put("memberLevel", user.getMemberLevel())
                        .put("avatar", user.getAvatar())
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        webView.evaluateJavascript("window.onAccount && window.onAccount(" + json + ");", null);
    }

    void close() {
        if (listener == null) return;
        try { listener.close(); } catch (Exception ignored) {}
        listener = null;
    }
}
