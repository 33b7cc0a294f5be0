package com.galdera.yinxiaojing

import android.widget.EditText
import com.rensatro.runtime.QkApiClient
import com.rensatro.runtime.QkFeedbackActivity
import com.rensatro.runtime.QkLoginActivity
import com.rensatro.runtime.QkRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    @get:Rule val app = AppRule()

    /**
     * Each call builds and resumes a new screen, so a screen opened after the runtime is
     * reinitialised reads the new brand settings.
     */
    private fun open(): QkFeedbackActivity = Robolectric.buildActivity(QkFeedbackActivity::class.java).setup().get()

    private fun QkFeedbackActivity.submit(content: String) {
        (viewDescribed("反馈内容") as EditText).setText(content)
        viewWithText("提交反馈").performClick()
    }

    /**
     * waitFor also runs the main looper between checks, so results posted back by a background
     * request get a chance to reach the screen.
     */
    private fun QkFeedbackActivity.waitForText(text: String) = waitFor(text) { texts(this).contains(text) }

    @Test fun submittedFeedbackIsListedOnceEach() {
        app.launch()
        app.signIn("jack")
        val screen = open()
        screen.waitForText("暂无反馈记录")
        screen.submit("第一条反馈：播放按钮没有声音")
        screen.waitForText("第一条反馈：播放按钮没有声音")
        screen.submit("第二条反馈：希望能收藏音效")
        screen.waitForText("第二条反馈：希望能收藏音效")
        // Counting instead of checking contains catches the first post being listed twice after
        // the list reloads for the second one.
        assertEquals(1, texts(screen).count { it == "第一条反馈：播放按钮没有声音" })
        assertEquals(listOf("第二条反馈：希望能收藏音效", "第一条反馈：播放按钮没有声音"), app.server.posts.map { it.content }.reversed())
        assertTrue(texts(screen).none { it == "暂无反馈记录" })
    }

    @Test fun shortTextShowsTheRedHintAndSendsNothing() {
        app.launch()
        app.signIn("kate")
        val screen = open()
        screen.waitForText("暂无反馈记录")
        // Trimmed, this text has three characters, which is below the ten-character minimum that
        // the hint names.
        screen.submit("  太短了  ")
        assertTrue(texts(screen).contains("内容不少于 10 字"))
        // After 1900 ms the submit button's label is expected among the texts again, and the
        // server still holds no posts.
        advance(1900)
        assertTrue(texts(screen).contains("提交反馈"))
        assertTrue(app.server.posts.isEmpty())
    }

    @Test fun replyShowsUnderItsPostInTheCardAndTheFlatStyle() {
        app.launch()
        app.signIn("liam")
        var posted = false
        QkRuntime.submitFeedback("导出的音频没有封面图片") { it.getOrThrow(); posted = true }
        waitFor("post") { posted }
        app.server.posts.single().reply = "已在新版本修复"
        open().waitForText("管理员：已在新版本修复")
        // Reinitialises with the same brand but feedbackStyle 2, so the next screen uses the flat
        // style with its own reply prefix and heading.
        QkRuntime.initialize(app.context, QkRuntime.currentBrand().copy(feedbackStyle = 2))
        val flat = open()
        flat.waitForText("官方回复：已在新版本修复")
        assertTrue(texts(flat).contains("我的反馈"))
    }

    @Test fun serverRefusalShowsItsMessage() {
        app.launch()
        app.signIn("mia")
        // Deleting the user on the server leaves the runtime holding a token the server now
        // refuses. Both the list load and the submit then show the server's message, which is why
        // the wait below counts two copies of it.
        assertTrue(QkApiClient(app.context, QkRuntime.currentBrand()).deleteUser(QkRuntime.currentUser()!!.token).successful)
        val screen = open()
        screen.waitForText("用户不存在")
        screen.submit("这是一条足够长的反馈内容")
        waitFor("refused submit") { texts(screen).count { it == "用户不存在" } == 2 }
        assertTrue(app.server.posts.isEmpty())
    }

    @Test fun loggedOutUserIsSentToLogin() {
        app.launch()
        // No user signs in here, so opening the screen is expected to finish it at once and start
        // the login screen.
        val screen = open()
        assertTrue(screen.isFinishing)
        assertEquals(QkLoginActivity::class.java.name, org.robolectric.Shadows.shadowOf(screen).nextStartedActivity.component?.className)
    }
}
