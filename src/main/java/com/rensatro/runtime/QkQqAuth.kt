/*
 * Runs QQ login through the Tencent SDK and reports either an openid with an access token or an
 * error message through callbacks. start builds the SDK instance, stores a listener in the shared
 * listener field and launches login. The host activity must then pass its results to
 * handleActivityResult, which sends them to that listener. Every listener outcome clears the
 * field, so a result that arrives after completion is ignored.
 */
package com.rensatro.runtime

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

object QkQqAuth {
    // Pending login callback, kept until the activity result is delivered.
    private var listener: IUiListener? = null

    fun start(
        activity: Activity,
        appId: String,
        onSuccess: (String, String) -> Unit,
        onFailure: (String) -> Unit
    ): Boolean {
        // Any throw during SDK setup or launch is reported through onFailure, and the method
        // returns false.
        return try {
            Tencent.setIsPermissionGranted(true, Build.MODEL)
            val tencent = Tencent.createInstance(appId, activity.applicationContext)
            // Without QQ installed, it fails at once and stores no listener.
            if (!tencent.isQQInstalled(activity)) {
                onFailure("未安装 QQ 或 QQ 服务不可用")
                return false
            }
            val current = object : IUiListener {
                override fun onComplete(response: Any?) {
                    listener = null
                    val json = response as? JSONObject
                    val openId = json?.optString("openid").orEmpty()
                    val accessToken = json?.optString("access_token").orEmpty()
                    // A non-JSON response, or a blank openid or token, counts as a failure.
                    if (openId.isBlank() || accessToken.isBlank()) {
                        onFailure("QQ 授权结果无效")
                    } else {
                        onSuccess(openId, accessToken)
                    }
                }

                override fun onError(error: UiError?) {
                    listener = null
                    onFailure(error?.errorMessage?.takeIf { it.isNotBlank() } ?: "QQ 授权失败")
                }

                override fun onCancel() {
                    listener = null
                    onFailure("已取消 QQ 授权")
                }

                override fun onWarning(code: Int) = Unit
            }
            listener = current
            tencent.login(activity, "all", current)
            true
        } catch (exception: Throwable) {
            listener = null
            onFailure(exception.message ?: "QQ 授权无法启动")
            false
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false without calling the SDK when no login is pending.
        val current = listener ?: return false
        return Tencent.onActivityResultData(requestCode, resultCode, data, current)
    }
}
