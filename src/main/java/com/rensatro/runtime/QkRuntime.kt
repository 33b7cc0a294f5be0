/*
 * The runtime shared by the host app and the runtime's screens: the brand, the one account server
 * client, the logged-in user and the listeners of QkRuntimeEvent. Server calls run on background
 * threads; events and (Result) callbacks are delivered on the main thread, events first.
 */
package com.rensatro.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

object QkRuntime {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<QkRuntimeListener>()
    @Volatile private var brand: QkBrandConfig? = null
    @Volatile private var api: QkApiClient? = null
    @Volatile private var user: QkUser? = null
    /** The server's ini settings (social login switches and ids), empty until ini answers. */
    @Volatile private var settings = JSONObject()

    /** Takes the brand, builds its server client and asks the server for its settings (ini). */
    fun initialize(context: Context, brand: QkBrandConfig) {
        this.brand = brand
        val client = QkApiClient(context.applicationContext, brand)
        api = client
        thread {
            val result = client.initialize()
            result.objectData()?.let { settings = it }
            emit(QkRuntimeEvent.InitializationChanged(QkIniStatus(result.successful, result.message, result.root.toString())))
        }
    }

    /** Closing the returned handle removes the listener. */
    fun addListener(listener: QkRuntimeListener): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    fun isLoggedIn(): Boolean = user != null

    fun currentUser(): QkUser? = user

    fun currentBrand(): QkBrandConfig = brand ?: error("QkRuntime 尚未初始化")

    fun showLogin(activity: Activity) = activity.startActivity(Intent(activity, QkLoginActivity::class.java))

    fun openWebPage(activity: Activity, url: String, title: String) = activity.startActivity(
        Intent(activity, QkWebPageActivity::class.java).putExtra(QkWebPageActivity.EXTRA_URL, url).putExtra(QkWebPageActivity.EXTRA_TITLE, title)
    )

    fun showToast(activity: Activity, message: String) {
        val toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
        val offset = (64 * activity.resources.displayMetrics.density).toInt()
        when (currentBrand().toastPosition) {
            QkToastPosition.TOP -> toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, offset)
            QkToastPosition.CENTER -> toast.setGravity(Gravity.CENTER, 0, 0)
            QkToastPosition.BOTTOM -> toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, offset)
        }
        toast.show()
    }

    fun toggleUiTheme() {
        val mode = if (QkUiTheme.palette().mode == QkUiThemeMode.DARK) QkUiThemeMode.LIGHT else QkUiThemeMode.DARK
        QkUiTheme.mode = mode
        emit(QkRuntimeEvent.UiThemeChanged(mode))
    }

    /** The brand's app ids where it gives them, else the server's; the switches and redirect URIs are the server's. */
    fun socialLoginConfig(): QkSocialLoginConfig {
        val brand = currentBrand()
        val server = settings
        return QkSocialLoginConfig(
            wechatEnabled = server.optInt("wx_login") == 1,
            qqEnabled = server.optInt("qq_login") == 1,
            wechatAppId = brand.wechatAppId ?: server.optString("wx_appid"),
            qqAppId = brand.qqAppId ?: server.optString("qq_appid"),
            wechatRedirectUri = server.optString("wx_redirect"),
            qqRedirectUri = server.optString("qq_redirect"),
        )
    }

    fun login(account: String, password: String, callback: (Result<QkUser>) -> Unit) =
        signIn(null, callback) { it.login(account, password) }

    /** Registers the account, then logs it in. */
    fun register(account: String, password: String, callback: (Result<QkUser>) -> Unit) =
        signIn(null, callback) { client -> client.register(account, password).checked().let { client.login(account, password) } }

    /** Logs in with the identity a native SDK (QQ, WeChat) returned. */
    fun nativeSocialLogin(provider: String, credential: String, accessToken: String, callback: (Result<QkUser>) -> Unit) =
        signIn(provider, callback) { it.nativeSocialLogin(provider, credential, accessToken) }

    /** Logs in with an OAuth authorization code. */
    fun socialOAuthLogin(provider: String, code: String, callback: (Result<QkUser>) -> Unit) =
        signIn(provider, callback) { it.oauthLogin(provider, code) }

    fun logout() {
        user = null
        emit(QkRuntimeEvent.LoginChanged(null))
    }

    fun loadFeedback(callback: (Result<List<QkFeedback>>) -> Unit) = background(callback) {
        val list = client().feedbackList(loggedInUser().userId).checked().arrayData() ?: JSONArray()
        List(list.length()) { index ->
            val item = list.getJSONObject(index)
            QkFeedback(item.optString("content"), item.optString("time"), item.optString("reply"), item.optString("avatar"), item.optString("nickname"))
        }
    }

    fun submitFeedback(content: String, callback: (Result<Unit>) -> Unit) = background(callback) {
        val user = loggedInUser()
        client().postFeedback(user.userId, user.account, user.nickname, content).checked()
        Unit
    }

    private fun signIn(provider: String?, callback: (Result<QkUser>) -> Unit, request: (QkApiClient) -> QkApiClient.Result) =
        background(callback) {
            val client = client()
            val token = request(client).checked().objectData()?.optString("token").orEmpty()
            if (token.isBlank()) error("服务器未返回登录凭证")
            val profile = client.profile(token).checked().objectData() ?: error("服务器未返回用户资料")
            val signedIn = QkUser(
                userId = profile.optString("id"),
                account = profile.optString("user"),
                nickname = profile.optString("name"),
                memberLevel = profile.optString("vip"),
                expiresAt = profile.optString("vipexp"),
                points = profile.optString("fen", "0"),
                token = token,
                registeredAt = profile.optString("regtime", "--"),
                avatar = profile.optString("pic"),
            )
            user = signedIn
            emit(QkRuntimeEvent.LoginChanged(signedIn))
            provider?.let { emit(QkRuntimeEvent.SocialLoginCompleted(it, signedIn)) }
            signedIn
        }

    private fun client(): QkApiClient = api ?: error("QkRuntime 尚未初始化")

    private fun loggedInUser(): QkUser = user ?: error("请先登录")

    private fun QkApiClient.Result.checked(): QkApiClient.Result = if (successful) this else error(message)

    private fun <T> background(callback: (Result<T>) -> Unit, work: () -> T) {
        thread {
            val result = runCatching(work)
            main.post { callback(result) }
        }
    }

    private fun emit(event: QkRuntimeEvent) {
        main.post { listeners.forEach { it.onEvent(event) } }
    }
}
