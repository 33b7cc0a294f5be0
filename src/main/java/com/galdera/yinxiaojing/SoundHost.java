/*
 * What the page needs with sound that only the app can do, exposed to its scripts as AndroidHost:
 * pick a sound from the device. The pick's activity result, which MainActivity hands on, reaches the
 * page as window.onSoundPicked(uri), with '' when nothing was picked.
 */
package com.galdera.yinxiaojing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

final class SoundHost {
    static final int REQUEST_PICK_SOUND = 4101;

    private final Activity activity;
    private final WebView webView;

    SoundHost(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void pickSound() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.runOnUiThread(() -> activity.startActivityForResult(Intent.createChooser(pick, "选择音效"), REQUEST_PICK_SOUND));
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_SOUND) return;
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        webView.evaluateJavascript("window.onSoundPicked && window.onSoundPicked(" + JSONObject.quote(uri == null ? "" : uri.toString()) + ");", null);
    }
}
