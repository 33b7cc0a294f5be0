/*
 * Checks MainActivity's startup flow: a WebView page under a splash, the gate that sends
 * logged-out users to the login screen, and the page's script bridges. The tests expect the page
 * to stay hidden until it has loaded, a user is logged in and enough splash time has passed.
 * Robolectric neither loads assets nor runs frames by itself, so the tests report the load through
 * pageLoaded and move the clock with advance.
 */
package com.galdera.yinxiaojing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.rensatro.runtime.QkFeedbackActivity
import com.rensatro.runtime.QkLoginActivity
import com.rensatro.runtime.QkRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val app = AppRule()

    /**
     * Robolectric's WebView does not load the page, so this reports it finished by calling the
     * client's onPageFinished with the same asset URL the activity loads.
     */
    private fun pageLoaded(activity: Activity) {
        val web = activity.webView()
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/www/index.html?app=1")
    }

    @Test fun newUserSeesSplashThenLoginAndTheRegisteredAccountRevealsThePage() {
        val main = app.launch().get()
        assertEquals("file:///android_asset/www/index.html?app=1", shadowOf(main.webView()).lastLoadedUrl)
        assertEquals("音效精", (main.view(R.id.splashTitle) as android.widget.TextView).text.toString())
        val login = app.next(main, QkLoginActivity::class.java).get()
        pageLoaded(main)
        // 1600 ms after the load the page is still fully transparent, because nobody is logged in
        // yet.
        advance(1600)
        assertEquals(0f, main.webView().alpha, 0f)

        login.submit("alice", "pw-alice", "注册新账号")
        waitFor("login") { login.isFinishing }
        // Login plus 400 ms of frames leaves the page fully opaque and the splash gone, and the
        // evaluated script carries the account as JSON.
        advance(400)
        assertEquals(1f, main.webView().alpha, 0f)
        assertEquals(View.GONE, main.view(R.id.splash).visibility)
        assertTrue(shadowOf(main.webView()).lastEvaluatedJavascript.contains("\"account\":\"alice\""))
    }

    @Test fun pageIsRevealedOnlyAfterTheMinimumSplashTime() {
        val main = app.launch().get()
        app.signIn("bob")
        pageLoaded(main)
        // Sign-in and load happen right after launch; the splash is still shown at 1000 ms and
        // gone by 2000 ms, so the minimum time falls between those two.
        advance(1000)
        assertEquals(View.VISIBLE, main.view(R.id.splash).visibility)
        advance(1000)
        assertEquals(View.GONE, main.view(R.id.splash).visibility)
        // The logo's breathing stops with the splash.
        val logoY = main.view(R.id.splashLogo).translationY
        advance(400)
        assertEquals(logoY, main.view(R.id.splashLogo).translationY, 0f)
    }

    @Test fun logoutFromThePageHidesItAndOpensLoginUntilTheNextLogin() {
        val main = app.launch().get()
        app.signIn("carol")
        pageLoaded(main)
        advance(2000)
        // Clears the earlier started activities so that app.next sees only the one that logout
        // starts.
        shadowOf(main).clearNextStartedActivities()
        (shadowOf(main.webView()).getJavascriptInterface("AppWindowHost") as AppWindowHost).logout()
        idle()
        assertEquals(View.INVISIBLE, main.webView().visibility)
        app.next(main, QkLoginActivity::class.java)
        // After logout the page is told there is no account through onAccount(null).
        assertTrue(shadowOf(main.webView()).lastEvaluatedJavascript.contains("onAccount(null)"))

        app.signIn("dave")
        // The next login makes the same WebView visible again and passes the new account to it.
        assertEquals(View.VISIBLE, main.webView().visibility)
        assertTrue(shadowOf(main.webView()).lastEvaluatedJavascript.contains("\"account\":\"dave\""))
    }

    @Test fun startupGateReopensLoginOnResumeAndBackWhileLoggedOut() {
        val controller = app.launch()
        val main = controller.get()
        app.next(main, QkLoginActivity::class.java)
        // nextStartedActivity removes what it returns, so after app.next has taken the first login
        // start, null here means launch started only one.
        assertNull(shadowOf(main).nextStartedActivity)
        // Both a pause and resume and a back press while logged out start the login screen again,
        // and back does not finish the activity.
        controller.pause().resume()
        app.next(main, QkLoginActivity::class.java)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        app.next(main, QkLoginActivity::class.java)
    }

    @Test fun startWhileLoggedInOpensNoLoginAndAFailedIniShowsItsMessage() {
        val first = app.launch().get()
        app.signIn("gail")
        shadowOf(first).clearNextStartedActivities()
        // A second MainActivity built while logged in starts no login screen.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(again).nextStartedActivity)
        pageLoaded(again)
        advance(1900)
        assertEquals(1f, again.webView().alpha, 0f)

        QkRuntime.logout()
        // A path that answers 404 makes initialisation fail with a toast showing the HTTP status.
        // launch returns only after an InitializationChanged event, so a failed initialisation is
        // expected to send one too.
        app.pointServerAt(app.server.url + "/missing")
        app.launch()
        assertEquals("服务器请求失败（HTTP 404）", ShadowToast.getTextOfLatestToast())
    }

    @Test fun pageOpensFeedback() {
        val main = app.launch().get()
        app.signIn("erin")
        // Clears earlier starts so the next started activity is the one that openFeedback causes.
        shadowOf(main).clearNextStartedActivities()
        (shadowOf(main.webView()).getJavascriptInterface("AppWindowHost") as AppWindowHost).openFeedback()
        idle()
        assertEquals(QkFeedbackActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test fun pickedSoundReachesThePageAndACancelledPickReachesItAsNothing() {
        val main = app.launch().get()
        app.signIn("frank")
        (shadowOf(main.webView()).getJavascriptInterface("AndroidHost") as SoundHost).pickSound()
        idle()
        val pick = shadowOf(main).nextStartedActivityForResult
        // pickSound starts a chooser for a result, so receiveResult can answer that same intent.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        val picked = Uri.parse("content://media/external/audio/media/7")
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The picked URI reaches the page as a JSON string with its slashes escaped as \/.
        assertTrue(shadowOf(main.webView()).lastEvaluatedJavascript.contains("onSoundPicked(\"content:\\/\\/media\\/external\\/audio\\/media\\/7\")"))
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick reaches the page as an empty string, and the user stays logged in.
        assertTrue(shadowOf(main.webView()).lastEvaluatedJavascript.contains("onSoundPicked(\"\")"))
        assertTrue(QkRuntime.isLoggedIn())
    }
}
