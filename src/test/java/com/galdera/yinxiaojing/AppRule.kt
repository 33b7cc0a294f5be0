package com.galdera.yinxiaojing

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.rensatro.runtime.QkLoginActivity
import com.rensatro.runtime.QkRuntime
import com.rensatro.runtime.QkRuntimeEvent
import com.rensatro.runtime.QkUiTheme
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.AccountServer
import java.time.Duration

/** Starts the account server stand-in on a free loopback port and points the app's server setting at it. */
class AppRule : ExternalResource() {
    val context: Context get() = RuntimeEnvironment.getApplication()
    lateinit var server: AccountServer

    fun setting(name: String): String = context.getString(context.resources.getIdentifier(name, "string", context.packageName))

    override fun before() {
        // Animation frames come only as the test moves the clock, as on a device.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
        server = AccountServer(setting("qk_app_id"), setting("qk_app_key"), setting("qk_rc4_key"))
        pointServerAt(server.url)
        QkRuntime.logout()
        QkUiTheme.mode = null
        idle()
    }

    override fun after() = server.close()

    /** Sets the server address that the app reads when it starts. */
    fun pointServerAt(url: String) {
        context.getSharedPreferences(StartupGate.PREFS, Context.MODE_PRIVATE).edit().putString(StartupGate.SERVER_URL, url).commit()
    }

    /** Has the server's settings enable QQ login; the runtime reads them when the app starts. */
    fun enableQq() {
        server.settings.put("qq_login", 1).put("qq_appid", "qq-app-1").put("qq_redirect", "${server.url}/qq/callback")
    }

    /** Launches the app as Android does and waits until the runtime has the server's settings. */
    fun launch(): ActivityController<MainActivity> {
        var initialized = false
        val listener = QkRuntime.addListener { if (it is QkRuntimeEvent.InitializationChanged) initialized = true }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("ini") { initialized }
        listener.close()
        return controller
    }

    /** Registers the account on the server through the runtime and waits for the login. */
    fun signIn(account: String, password: String = "secret-$account") {
        var done = false
        QkRuntime.register(account, password) { it.getOrThrow(); done = true }
        waitFor("login of $account") { done }
    }

    /** Builds the screen that the activity started last. */
    fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity ?: error("no activity started")
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup()
    }
}

/** Runs what is due, and the next few frames: a pending layout pass holds back posted work until its frame. */
fun idle() = advance(3)

fun waitFor(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    idle()
    while (!check()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
        idle()
    }
}

fun views(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

/** The texts shown, fields left out. */
fun texts(activity: Activity): List<String> = views(activity.window.decorView).filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }

fun Activity.viewWithText(text: String): TextView = views(window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.viewDescribed(description: String): View = views(window.decorView).first { it.contentDescription == description }

/** Moves the clock a frame (1 ms) at a time, so that work posted in a frame starts from that frame's time. */
fun advance(millis: Long) = repeat(millis.toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)) }

/** Fills the login screen's account and password and taps the given button. */
fun QkLoginActivity.submit(account: String, password: String, button: String = "登录") {
    (viewDescribed("账号") as EditText).setText(account)
    (viewDescribed("密码") as EditText).setText(password)
    viewWithText(button).performClick()
}

fun Activity.webView(): WebView = views(window.decorView).filterIsInstance<WebView>().single()

fun Activity.view(id: Int): View = findViewById<View>(id)!!
