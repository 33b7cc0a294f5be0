package com.galdera.yinxiaojing

import com.rensatro.runtime.QkApiClient
import com.rensatro.runtime.QkBrandConfig
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val app = AppRule()

    private fun client(domain: String = app.server.url, rc4Key: String = app.setting("qk_rc4_key")) = QkApiClient(app.context, QkBrandConfig(
        "音效精", "1.0", verifyDomain = domain, appId = app.setting("qk_app_id"), appKey = app.setting("qk_app_key"),
        rc4Key = rc4Key, primaryColor = 0, secondaryColor = 0))

    private val api by lazy { client() }

    private fun QkApiClient.Result.ok(): QkApiClient.Result = also { assertTrue(message, successful) }

    private fun QkApiClient.Result.refused(message: String) {
        assertFalse(successful)
        assertEquals(message, this.message)
    }

    /** Registers and logs in, giving the session token. */
    private fun session(account: String, password: String = "pw-$account"): String {
        api.register(account, password).ok()
        return api.login(account, password).ok().objectData()!!.getString("token")
    }

    @Test fun sessionCalls() {
        assertEquals("音效精", api.initialize().ok().objectData()!!.getString("name"))
        assertEquals(1, api.extensionConfig().ok().objectData()!!.getInt("feedback"))
        val anna = session("anna")
        val ben = session("ben")
        assertEquals("anna", api.profile(anna).ok().objectData()!!.getString("user"))
        assertEquals("ben", api.profile(ben).ok().objectData()!!.getString("user"))
        api.login("anna", "wrong").refused("账号或密码错误")
        api.register("anna", "again").refused("账号已存在")
        api.profile("no-such-token").refused("登录已失效，请重新登录")
        val oauth = api.oauthLogin("qq", "CODE-1").ok().objectData()!!.getString("token")
        assertEquals("qq:CODE-1", api.profile(oauth).ok().objectData()!!.getString("user"))
        assertEquals(api.profile(oauth).objectData()!!.getString("id"),
            api.profile(api.oauthLogin("qq", "CODE-1").ok().objectData()!!.getString("token")).objectData()!!.getString("id"))
        val native = api.nativeSocialLogin("qq", "OPEN-9", "tok").ok().objectData()!!.getString("token")
        assertEquals("qq:OPEN-9", api.profile(native).ok().objectData()!!.getString("user"))
        val wechat = api.nativeSocialLogin("wx", "WX-CODE").ok().objectData()!!.getString("token")
        assertEquals("wx:WX-CODE", api.profile(wechat).ok().objectData()!!.getString("user"))
        api.nativeSocialLogin("qq", "OPEN-9").refused("QQ 授权信息无效")
        api.nativeSocialLogin("weibo", "x").refused("不支持的第三方登录类型")
    }

    @Test fun accountEdits() {
        val token = session("cara")
        assertEquals("卡拉", api.changeNickname(token, "卡拉").ok().objectData()!!.getString("name"))
        api.changeNickname(token, " ").refused("昵称不能为空")
        api.changePassword("cara", "wrong", "next").refused("账号或原密码错误")
        api.changePassword("cara", "pw-cara", "next").ok()
        api.login("cara", "pw-cara").refused("账号或密码错误")
        val again = api.login("cara", "next").ok().objectData()!!.getString("token")
        val image = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val pic = api.uploadAvatar(again, image, "a.png", "image/png", "avatar").ok().objectData()!!.getString("pic")
        assertTrue(URL(pic).readBytes().contentEquals(image))
        assertEquals(pic, api.profile(again).ok().objectData()!!.getString("pic"))
        api.deleteUser(again).ok()
        api.login("cara", "next").refused("账号或密码错误")
        api.deleteUser(again).refused("登录已失效，请重新登录")
    }

    @Test fun billingAnswersUnpaidUntilATestMarksTheOrderPaid() {
        val token = session("dora")
        assertEquals(listOf("月度会员", "年度会员"), api.goods().ok().arrayData()!!.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("name") } })
        val month = api.createPayment(token, "1", "alipay").ok().objectData()!!
        assertEquals("9.90", month.getString("money"))
        assertEquals("68.00", api.createAppPayment(token, "2", "wxpay").ok().objectData()!!.getString("money"))
        api.createPayment(token, "9", "alipay").refused("商品不存在")
        val oid = month.getString("oid")
        assertEquals(0, api.checkPayment(token, oid).ok().objectData()!!.getInt("status"))
        assertEquals(0, api.checkPayment(oid).ok().objectData()!!.getInt("status"))
        assertEquals(0, api.checkDouyinOrder(token, oid).ok().objectData()!!.getInt("status"))
        api.checkDouyinOrder(token, "nope").refused("订单不存在")
        val points = api.customPointsRecharge(token, "alipay", 50, null).ok().objectData()!!
        assertEquals("5.00", points.getString("money"))
        assertEquals("2.00", api.createPointsAppPayment(token, "alipay", 200).ok().objectData()!!.getString("money"))
        api.customPointsRecharge(token, "alipay", null, null).refused("充值数量无效")
        assertEquals("普通用户", api.profile(token).ok().objectData()!!.getString("vip"))
        api.voiceBilling("charge", token, linkedMapOf("cost" to "3")).refused("积分不足，请先充值")

        app.server.orders.getValue(oid).paid = true
        app.server.orders.getValue(points.getString("oid")).paid = true
        assertEquals(1, api.checkPayment(token, oid).ok().objectData()!!.getInt("status"))
        val profile = api.profile(token).ok().objectData()!!
        assertEquals("会员", profile.getString("vip"))
        assertEquals("50", profile.getString("fen"))
        assertEquals(47, api.voiceBilling("charge", token, linkedMapOf("cost" to "3")).ok().objectData()!!.getInt("points"))
        assertEquals(47, api.voiceBilling("query", token, linkedMapOf()).ok().objectData()!!.getInt("points"))
    }

    @Test fun cardKeysAreAlwaysRefused() {
        val token = session("eli")
        api.redeemCard(token, "AAAA-BBBB").refused("卡密无效或已被使用")
        api.redeemCard(token, "CCCC-DDDD").refused("卡密无效或已被使用")
        api.redeemCard("no-such-token", "AAAA-BBBB").refused("登录已失效，请重新登录")
    }

    @Test fun pointsLogAndRecentBuyers() {
        val fay = session("fay")
        val gus = session("gus")
        for ((token, amount) in listOf(fay to 30, gus to 70)) {
            val oid = api.customPointsRecharge(token, "alipay", amount, null).ok().objectData()!!.getString("oid")
            app.server.orders.getValue(oid).paid = true
        }
        api.voiceBilling("charge", fay, linkedMapOf("cost" to "2")).ok()
        val log = api.pointsLog(fay).ok().arrayData()!!
        assertEquals(listOf("-2", "+30"), (0 until log.length()).map { log.getJSONObject(it).getString("amount") })
        assertEquals(1, api.pointsLog(fay, limit = 1).ok().arrayData()!!.length())
        api.pointsLog("no-such-token").refused("登录已失效，请重新登录")
        val buyers = api.recentBuyers().ok().arrayData()!!
        assertEquals(setOf("fay***", "gus***"), (0 until buyers.length()).map { buyers.getJSONObject(it).getString("user") }.toSet())
        assertEquals(1, api.recentBuyers(1).ok().arrayData()!!.length())
    }

    @Test fun feedbackPerUser() {
        val hal = api.profile(session("hal")).objectData()!!.getString("id")
        val ida = api.profile(session("ida")).objectData()!!.getString("id")
        api.postFeedback(hal, "hal", "hal", "第一条：导入失败").ok()
        api.postFeedback(hal, "hal", "hal", "第二条：希望支持批量").ok()
        api.postFeedback(ida, "ida", "ida", "   ").refused("反馈内容不能为空")
        val list = api.feedbackList(hal).ok().arrayData()!!
        assertEquals(listOf("第二条：希望支持批量", "第一条：导入失败"), (0 until list.length()).map { list.getJSONObject(it).getString("content") })
        assertEquals(0, api.feedbackList(ida).ok().arrayData()!!.length())
        api.feedbackList("999999").refused("用户不存在")
    }

    @Test fun toolsAndToolCheck() {
        val tools = api.tools().ok().arrayData()!!
        assertEquals(listOf("音效剪辑 Android", "变声器 APK"), (0 until tools.length()).map { tools.getJSONObject(it).getString("name") })
        assertEquals(1, api.toolCheck(2, "").ok().objectData()!!.getInt("download_count"))
        assertEquals(2, api.toolCheck(2, "quota=1").ok().objectData()!!.getInt("download_count"))
        assertEquals("https://example.com/tools/cut.apk", api.toolCheck(1, "").ok().objectData()!!.getString("url"))
        api.toolCheck(7, "").refused("工具不存在")
    }

    @Test fun protocolWithoutRc4KeyUsesThePlainSignForm() {
        AccountServer(app.setting("qk_app_id"), app.setting("qk_app_key"), "").use { plain ->
            val api = client(plain.url, rc4Key = "")
            api.register("jo", "pw").ok()
            api.login("jo", "bad").refused("账号或密码错误")
            val token = api.login("jo", "pw").ok().objectData()!!.getString("token")
            assertEquals("jo", api.profile(token).ok().objectData()!!.getString("user"))
            api.uploadAvatar(token, byteArrayOf(1), "a.png", "image/png", "x").ok()
        }
        client(rc4Key = "other-key").login("jo", "pw").let { assertFalse(it.successful) }
    }

    @Test fun httpErrorsAndNonJsonBodiesGiveTheirMessages() {
        client("${app.server.url}/missing").initialize().refused("服务器请求失败（HTTP 404）")
        val html = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> exchange.use { val page = "<html>维护中</html>".toByteArray(); it.sendResponseHeaders(200, page.size.toLong()); it.responseBody.write(page) } }
            start()
        }
        try {
            val api = client("http://${html.address.hostString}:${html.address.port}")
            assertEquals("服务器返回格式异常", api.tools().message)
            api.initialize().refused("服务器返回格式无效")
        } finally {
            html.stop(0)
        }
    }
}
