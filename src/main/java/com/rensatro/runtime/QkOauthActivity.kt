/*
 * Runs the QQ OAuth authorization-code flow inside a WebView. onCreate reads the social login
 * config from QkRuntime and closes at once if QQ is disabled or incomplete; otherwise it builds a
 * header, a status line and the WebView, then loads the authorize URL carrying a fresh random
 * state. Every navigation passes through handleRedirect, which intercepts only URLs on the
 * configured redirect URI, checks the returned state and hands the code to
 * QkRuntime.socialOAuthLogin. The activity finishes on success and shows the error text otherwise.
 */
package com.rensatro.runtime

import android.os.Bundle
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URLEncoder
import java.security.SecureRandom

/**
 * QQ 授权页：在 WebView 中打开 QQ 授权并处理回调。
 */
class QkOauthActivity : QkPageActivity() {
    private lateinit var webView: WebView
    private lateinit var status: TextView
    private var redirectUri: String = ""
    /**
     * Random value generated in onCreate and sent with the authorize request; a redirect whose
     * state differs is refused.
     */
    private var state: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = QkRuntime.socialLoginConfig()
        if (!config.qqEnabled || config.qqAppId.isBlank() || config.qqRedirectUri.isBlank()) {
            finish()
            return
        }
        redirectUri = config.qqRedirectUri
        state = secureState()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = pageBackground()
        }
        root.addView(
            compactHeader("QQ 授权") { finish() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58))
        )

        status = TextView(this).apply {
            text = "正在打开 QQ 授权页面…"
            textSize = 12f
            setTextColor(palette.textMuted)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setBackground(QkUiTheme.rounded(palette.surface2, dp(10), palette.outline, dp(1)))
        }
        root.addView(
            status,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dp(16); rightMargin = dp(16); bottomMargin = dp(8)
            }
        )

        webView = WebView(this).apply {
            setBackgroundColor(palette.surface)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportZoom(false)
            // Both overloads route to handleRedirect, the request-based one on newer API levels
            // and the deprecated string one on older ones; returning true cancels the WebView's
            // own navigation.
            webViewClient = object : WebViewClient() {
                /** Set by a failed main-frame load, so that the page finishing after it keeps the failure text. */
                private var mainFrameFailed = false

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    return handleRedirect(request.url.toString())
                }

                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return handleRedirect(url)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    if (!mainFrameFailed) status.text = "请在 QQ 页面完成授权"
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Failures of sub-resources are ignored; only the main page load updates the
                    // status.
                    if (request.isForMainFrame) {
                        mainFrameFailed = true
                        status.text = "授权页面加载失败，请检查网络后重试"
                    }
                }
            }
        }
        // Zero height with weight 1 lets the WebView fill the space left below the status line.
        root.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        val authorizeUrl = "https://graph.qq.com/oauth2.0/authorize?response_type=code" +
                "&client_id=${encode(config.qqAppId)}" +
                "&redirect_uri=${encode(redirectUri)}" +
                "&scope=get_user_info&state=${encode(state)}"
        webView.loadUrl(authorizeUrl)
    }

    private fun handleRedirect(url: String): Boolean {
        // Plain prefix match against the configured redirect URI; other URLs return false so the
        // WebView loads them itself.
        if (!url.startsWith(redirectUri)) return false
        val uri = Uri.parse(url)
        // Each callback URL is consumed by returning true, so the WebView never loads it; a failed
        // check only updates the status text.
        if (uri.getQueryParameter("state") != state) {
            status.text = "授权状态校验失败"
            return true
        }
        val code = uri.getQueryParameter("code")
        if (code.isNullOrBlank()) {
            status.text = uri.getQueryParameter("error_description") ?: "QQ 未返回授权码"
            return true
        }
        status.text = "正在登录…"
        QkRuntime.socialOAuthLogin("qq", code) { result ->
            result.onSuccess {
                QkRuntime.showToast(this, "QQ 登录成功")
                finish()
            }
            // On failure the activity stays open and shows the error message.
            result.exceptionOrNull()?.let { error ->
                status.text = error.message ?: "QQ 登录失败"
            }
        }
        return true
    }

    override fun onDestroy() {
        // 未启用 QQ 登录时 onCreate 提前结束，WebView 不会被创建
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    /**
     * URLEncoder uses form encoding with "+" for spaces; replacing it yields %20, e.g. "a b"
     * becomes "a%20b".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun secureState(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        // 24 random bytes encode to 32 URL-safe characters without padding, so the state needs no
        // further escaping in the query.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
