/*
 * The in-app web page behind QkRuntime.openWebPage: a compact header with the given title over a
 * WebView that loads the given URL. Its page scripts reach the native WebSocket bridge as
 * window.QkNativeWs; the bridge's connections are closed when the screen is destroyed.
 */
package com.rensatro.runtime

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

class QkWebPageActivity : QkPageActivity() {
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
    }

    private lateinit var webView: WebView
    private lateinit var bridge: QkNativeWsBridge

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
        }
        bridge = QkNativeWsBridge(webView)
        webView.addJavascriptInterface(bridge, "QkNativeWs")
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = pageBackground()
            addView(compactHeader(intent.getStringExtra(EXTRA_TITLE).orEmpty()) { finish() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
            addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    override fun onDestroy() {
        bridge.release()
        webView.destroy()
        super.onDestroy()
    }
}
