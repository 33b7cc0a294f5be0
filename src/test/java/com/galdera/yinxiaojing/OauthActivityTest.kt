/*
 * Tests the QQ OAuth web screen. The setup enables QQ, launches the app, builds the screen and
 * reads the authorize URL it loaded, keeping its state parameter. Each test then feeds redirects
 * to the WebView client's shouldOverrideUrlLoading, as the WebView would during navigation.
 */
package com.galdera.yinxiaojing

import android.net.Uri
import android.webkit.WebView
import com.rensatro.runtime.QkOauthActivity
import com.rensatro.runtime.QkRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OauthActivityTest {
    @get:Rule val app = AppRule()
    private lateinit var screen: QkOauthActivity
    private lateinit var web: WebView
    private lateinit var state: String

    @Before fun open() {
        app.enableQq()
        app.launch()
        screen = Robolectric.buildActivity(QkOauthActivity::class.java).setup().get()
        web = screen.webView()
        val authorize = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertEquals("qq-app-1", authorize.getQueryParameter("client_id"))
        assertEquals("${app.server.url}/qq/callback", authorize.getQueryParameter("redirect_uri"))
        state = authorize.getQueryParameter("state")!!
    }

    /**
     * Builds a redirect to the callback address the rule registered; true means the screen handled
     * the URL itself instead of loading it.
     */
    private fun redirect(query: String): Boolean =
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "${app.server.url}/qq/callback?$query")

    @Test fun redirectWithTheRightStateAndACodeLogsInAndCloses() {
        // Other URLs, such as the QQ page itself, load normally.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://graph.qq.com/oauth2.0/show"))
        assertTrue(redirect("code=C1&state=$state"))
        waitFor("oauth login") { screen.isFinishing }
        // The expected account is the returned code prefixed with "qq:".
        assertEquals("qq:C1", QkRuntime.currentUser()?.account)
    }

    @Test fun wrongStateOrMissingCodeShowsItsMessageAndStays() {
        // Each bad redirect is still taken over by the screen and shows its own message; an
        // error_description from QQ is shown as given.
        assertTrue(redirect("code=C1&state=other"))
        assertTrue(texts(screen).contains("授权状态校验失败"))
        assertTrue(redirect("state=$state"))
        assertTrue(texts(screen).contains("QQ 未返回授权码"))
        assertTrue(redirect("state=$state&error_description=用户拒绝"))
        assertTrue(texts(screen).contains("用户拒绝"))
        // Runs pending work to show that nothing queued later closes the screen or logs the user
        // in.
        idle()
        assertFalse(screen.isFinishing)
        assertFalse(QkRuntime.isLoggedIn())
    }
}
