/*
 * Stand-in for the QQ open SDK (a sign-in service that no registry here serves), with only the
 * members QkQqAuth calls. It hands login to the QQ app (package com.tencent.mobileqq) for a result
 * and turns that result into the listener's onComplete (openid and access_token), onError or
 * onCancel.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
    private static boolean permissionGranted;
    private final String appId;

    private Tencent(String appId) { this.appId = appId; }

    /** The user's consent to the privacy terms; login refuses without it. */
    public static void setIsPermissionGranted(boolean granted, String deviceModel) { permissionGranted = granted; }

    public static Tencent createInstance(String appId, Context context) { return new Tencent(appId); }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        if (!permissionGranted) {
            listener.onError(new UiError(-1, "未同意隐私协议，无法使用 QQ 登录", null));
            return -1;
        }
        activity.startActivityForResult(new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE).putExtra("appid", appId).putExtra("scope", scope), REQUEST_LOGIN);
        return 0;
    }

    /** Returns false for a result that is not a QQ login's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) return false;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.hasExtra("error")) {
            listener.onError(new UiError(data.getIntExtra("error_code", -1), data.getStringExtra("error"), data.getStringExtra("error_detail")));
        } else {
            try {
                listener.onComplete(new JSONObject().put("openid", data.getStringExtra("openid")).put("access_token", data.getStringExtra("access_token")));
            } catch (JSONException e) {
                listener.onError(new UiError(-1, e.getMessage(), null));
            }
        }
        return true;
    }
}
