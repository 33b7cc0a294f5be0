/*
 * Drives the login screen through AppRule: openLogin launches the app and builds the login screen
 * that MainActivity started. Tests fill it and tap a button with submit, or tap the QQ button.
 * Results are read from toasts, from whether the screen is finishing and from QkRuntime's current
 * user. The QQ tests switch QQ on in the server settings before launch, because the runtime reads
 * those settings at start.
 */
package com.galdera.yinxiaojing

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.rensatro.runtime.QkLoginActivity
import com.rensatro.runtime.QkOauthActivity
import com.rensatro.runtime.QkRuntime
import com.rensatro.runtime.QkWebPageActivity
import com.tencent.tauth.Tencent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule val app = AppRule()

    private fun openLogin(): QkLoginActivity = app.next(app.launch().get(), QkLoginActivity::class.java).get()

    /**
     * Waits on the latest toast because register and login answers arrive asynchronously.
     */
    private fun waitForToast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test fun emptyFieldsAndWrongPasswordShowMessagesAndStayThenTheRightPasswordLogsIn() {
        val login = openLogin()
        // An empty account, or an empty password below, gives the same toast at once. It is
        // checked without waiting, so no request is involved.
        login.submit("", "pw")
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast())
        login.submit("hana", "")
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast())

        login.submit("hana", "pw-hana", "注册新账号")
        waitFor("register") { login.isFinishing }
        QkRuntime.logout()
        val again = openLogin()
        again.submit("hana", "wrong")
        waitForToast("账号或密码错误")
        assertFalse(again.isFinishing)
        assertFalse(QkRuntime.isLoggedIn())
        again.submit("hana", "pw-hana")
        waitFor("login") { again.isFinishing }
        assertEquals("hana", QkRuntime.currentUser()?.account)
    }

    @Test fun registeringAnExistingAccountShowsTheServerMessage() {
        app.launch()
        app.signIn("ivy")
        QkRuntime.logout()
        val login = openLogin()
        login.submit("ivy", "other", "注册新账号")
        waitForToast("账号已存在")
        assertFalse(login.isFinishing)
    }

    @Test fun backIsSwallowedAndTheHeaderBreathesUntilTheScreenCloses() {
        val controller = app.next(app.launch().get(), QkLoginActivity::class.java)
        val login = controller.get()
        login.onBackPressedDispatcher.onBackPressed()
        assertFalse(login.isFinishing)
        // The header is the parent of the subtitle text; its translationY is sampled to follow the
        // breathing animation.
        val header = login.viewWithText("登录后继续使用").parent as android.view.View
        // After 650 ms of frames the header has moved upward, and 300 ms later its offset differs,
        // so it is still moving.
        advance(650)
        val moved = header.translationY
        assertTrue(moved < 0f)
        advance(300)
        assertNotEquals(moved, header.translationY)
        // Once the screen is destroyed, a further 300 ms leaves the offset unchanged, which shows
        // the animation ends with the screen.
        controller.pause().stop().destroy()
        val stopped = header.translationY
        advance(300)
        assertEquals(stopped, header.translationY)
    }

    @Test fun legalLinkOpensTheWebPageWithItsTitleAndUrl() {
        val login = openLogin()
        val line = login.viewWithText("登录即表示你已阅读并同意《用户协议》和《隐私政策》")
        // spans[1] is the second clickable span in the line, the privacy policy link.
        val spans = (line.text as Spanned).getSpans(0, line.text.length, ClickableSpan::class.java)
        spans[1].onClick(line)
        val page = app.next(login, QkWebPageActivity::class.java).get()
        assertTrue(texts(page).contains("音效精 / 隐私政策"))
        val web = page.webView()
        // The page URL is built from the server address the rule set, and the opened page exposes
        // the QkNativeWs bridge.
        assertEquals("${app.server.url}/privacy.html", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("QkNativeWs") != null)
    }

    @Test fun withQqDisabledThereIsNoQqButtonAndTheOauthScreenClosesAtOnce() {
        assertTrue(views(openLogin().window.decorView).none { it.contentDescription == "QQ 登录" })
        // With QQ not enabled, an OAuth screen built directly finishes during setup.
        assertTrue(Robolectric.buildActivity(QkOauthActivity::class.java).setup().get().isFinishing)
    }

    @Test fun qqWithoutTheAppOpensTheOauthScreen() {
        app.enableQq()
        val login = openLogin()
        login.viewDescribed("QQ 登录").performClick()
        // No QQ package is installed, so the click is expected to start the OAuth screen; app.next
        // fails if a different screen was started.
        app.next(login, QkOauthActivity::class.java)
    }

    @Test fun qqAppResultLogsInAndACancelShowsItsMessage() {
        app.enableQq()
        // Installing the QQ package makes the login screen start the QQ app for a result instead
        // of the OAuth screen.
        shadowOf(app.context.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = Tencent.QQ_PACKAGE })
        val login = openLogin()
        login.viewDescribed("QQ 登录").performClick()
        var request = shadowOf(login).nextStartedActivityForResult
        assertEquals(Tencent.QQ_PACKAGE, request.intent.`package`)
        assertEquals("qq-app-1", request.intent.getStringExtra("appid"))
        // A cancelled result gives a toast and leaves the user logged out.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("已取消 QQ 授权", ShadowToast.getTextOfLatestToast())
        assertFalse(QkRuntime.isLoggedIn())

        login.viewDescribed("QQ 登录").performClick()
        request = shadowOf(login).nextStartedActivityForResult
        // The expected account is the returned openid prefixed with "qq:".
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("openid", "OPENID7").putExtra("access_token", "tok"))
        waitFor("qq login") { login.isFinishing }
        assertEquals("qq:OPENID7", QkRuntime.currentUser()?.account)
    }
}
