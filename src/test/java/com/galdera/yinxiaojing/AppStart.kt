package com.galdera.yinxiaojing

import com.rensatro.runtime.QkLoginActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric against the account server stand-in, as a new user would, and
 * prints what each screen shows: `mvn -B test -Dtest=AppStart` (not part of the test run).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val app = AppRule()

    @Test fun start() {
        val main = app.launch().get()
        println("启动页：" + texts(main).filter { it.isNotBlank() })
        val login = app.next(main, QkLoginActivity::class.java).get()
        println("登录页：" + texts(login).filter { it.isNotBlank() })
        login.submit("demo", "demo-password", "注册新账号")
        waitFor("login") { login.isFinishing }
        val web = main.webView()
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        advance(2000)
        println("主页面：" + shadowOf(web).lastLoadedUrl + "，可见度 " + web.alpha)
        println("页面收到的账号：" + shadowOf(web).lastEvaluatedJavascript)
    }
}
