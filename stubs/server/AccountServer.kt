/*
 * Stand-in for the app's account server (a sign-in, billing and licence service that cannot be had
 * here). It speaks QkApiClient's protocol for real: api.php?act=… with the md5 sign over the RC4
 * (or plain) data and RC4-hex replies, the app/ form endpoints, comment.php and
 * extend/api/tools.php, and keeps accounts, sessions, orders, points, feedback and tools in memory.
 * Billing answers unpaid (an order is created and stays unpaid; only a test may mark one paid) and
 * card keys are always refused. Started in-process by the tests and the start on a loopback port,
 * or alone by its main (README).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class AccountServer(
    private val appId: String,
    private val appKey: String,
    private val rc4Key: String,
    port: Int = 0,
) : AutoCloseable {
    class Account(val id: Int, val user: String, var password: String, var name: String, val regTime: String) {
        var points = 0
        var pic = ""
        var vipUntil = 0L
    }
    class Order(val oid: String, val account: Account, val subject: String, val way: String, val cents: Int, val goods: JSONObject?, val points: Int) {
        val time: String = now()
        /** Set by a test alone: no payment provider confirms an order here. */
        @Volatile var paid = false
        var credited = false
    }
    class Post(val account: Account, val content: String) {
        val time: String = now()
        /** The service's reply, as its admin would write it. */
        @Volatile var reply = ""
    }
    class Tool(val id: Int, val name: String, val description: String, val url: String) {
        var downloads = 0
    }
    private class Answer(val code: Int, val payload: Any)
    private class Entry(val account: Account, val subject: String, val amount: String) { val time = now() }

    /** The app settings that ini answers (a run sets the QQ switch, app id and redirect URI here). */
    val settings: JSONObject = JSONObject().put("name", "音效精").put("qq_login", 0).put("wx_login", 0)
    /** The extension config that ini answers with ua=1. */
    val extension: JSONObject = JSONObject().put("feedback", 1).put("tools", 1)
    val goods = JSONArray()
        .put(JSONObject().put("id", "1").put("name", "月度会员").put("price", "9.90").put("type", "vip").put("obtain", "30"))
        .put(JSONObject().put("id", "2").put("name", "年度会员").put("price", "68.00").put("type", "vip").put("obtain", "365"))
    val tools = CopyOnWriteArrayList(listOf(
        Tool(1, "音效剪辑 Android", "剪出需要的片段", "https://example.com/tools/cut.apk"),
        Tool(2, "变声器 APK", "实时变声", "https://example.com/tools/voice.apk"),
    ))
    val orders = ConcurrentHashMap<String, Order>()
    val posts = CopyOnWriteArrayList<Post>()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Account>()
    private val log = CopyOnWriteArrayList<Entry>()
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private val ids = AtomicInteger(1000)
    private val gbk = Charset.forName("GBK")

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> exchange.use { respond(it) } }
        executor = Executors.newCachedThreadPool { task -> Thread(task, "AccountServer").apply { isDaemon = true } }
        start()
    }

    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = form(uri.rawQuery.orEmpty())
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val base = "http://" + exchange.requestHeaders.getFirst("Host")
        settle()
        val (status, text) = when (uri.path) {
            "/api.php" -> 200 to api(query, body, type, base)
            "/comment.php" -> 200 to plainReply(comment(query, body, type))
            "/extend/api/tools.php" -> 200 to plainReply(tools(query))
            "/app/login/qq_login.php", "/app/login/wechat_login.php", "/app/pay/payment_app.php",
            "/app/pay/fen_app.php", "/app/pay/check_order.php" -> 200 to plainReply(app(uri.path.substringAfterLast('/'), form(String(body, Charsets.UTF_8)), base))
            else -> uploads[uri.path]?.let { bytes ->
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
                return
            } ?: (404 to "Not Found")
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json; charset=utf-8" else "text/plain")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun api(query: Map<String, String>, body: ByteArray, type: String, base: String): String {
        val multipart = type.startsWith("multipart/")
        var file: ByteArray? = null
        val fields = if (multipart) multipart(body, type) { file = it } else form(String(body, Charsets.UTF_8))
        val plain = if (rc4Key.isNotEmpty()) String(rc4(hexToBytes(fields["data"].orEmpty())), Charsets.UTF_8)
            else fields.filterKeys { it != "sign" }.entries.joinToString("&") { "${it.key}=${encode(it.value)}" }
        val answer = when {
            md5("$plain&$appKey") != fields["sign"] -> refuse("签名校验失败")
            query["app"] != appId -> refuse("应用不存在")
            else -> action(query["act"].orEmpty(), query, form(plain), file, base)
        }
        val text = answer.payload.toString()
        return JSONObject().put("code", answer.code)
            .put("msg", if (rc4Key.isEmpty()) answer.payload else bytesToHex(rc4(text.toByteArray(gbk))))
            .toString()
    }

    private fun action(act: String, query: Map<String, String>, p: Map<String, String>, file: ByteArray?, base: String): Answer = when (act) {
        "ini" -> ok(if (query["ua"] == "1") extension else settings)
        "user_reg" -> register(p["user"].orEmpty().trim(), p["password"].orEmpty())
        "user_logon" -> accounts[p["account"]]?.takeIf { it.password == p["password"] }?.let { ok(session(it)) }
            ?: refuse("账号或密码错误")
        "oauth_login" -> p["code"].orEmpty().let { code -> if (code.isBlank()) refuse("授权码无效") else ok(session(social("${p["provider"]}:$code"))) }
        "get_profile" -> withUser(p) { ok(profile(it)) }
        "alter_name" -> withUser(p) { account ->
            val name = p["name"].orEmpty().trim()
            if (name.isEmpty()) refuse("昵称不能为空") else { account.name = name; ok(profile(account)) }
        }
        "alter_pass" -> accounts[p["user"]]?.takeIf { it.password == p["password"] }?.let { account ->
            val next = p["newpassword"].orEmpty()
            if (next.isEmpty()) refuse("新密码不能为空") else { account.password = next; ok(JSONObject().put("info", "密码已修改")) }
        } ?: refuse("账号或原密码错误")
        "user_del" -> withUser(p) { account ->
            accounts.remove(account.user)
            sessions.values.removeIf { it === account }
            ok(JSONObject().put("info", "账号已注销"))
        }
        "upic" -> withUser(p) { account ->
            if (file == null || file.isEmpty()) refuse("未收到图片") else {
                val path = "/data/upload/${account.id}-${p["upt"].orEmpty()}.img"
                uploads[path] = file
                account.pic = base + path
                ok(JSONObject().put("pic", account.pic))
            }
        }
        "card" -> withUser(p) { refuse("卡密无效或已被使用") }
        "goods" -> ok(goods)
        "payment" -> withUser(p) { goodsOrder(it, p["gid"], p["way"].orEmpty(), base) }
        "pay_res" -> orders[p["oid"]]?.takeIf { p["token"] == null || sessions[p["token"]] === it.account }?.let { ok(status(it)) }
            ?: refuse("订单不存在")
        "fen_recharge" -> withUser(p) { pointsOrder(it, p["way"].orEmpty(), p["fen_want"], p["money_cents"], base) }
        "fen_log" -> withUser(p) { account ->
            val limit = p["limit"]?.toIntOrNull() ?: 30
            ok(JSONArray(log.filter { it.account === account }.reversed().take(limit).map {
                JSONObject().put("subject", it.subject).put("amount", it.amount).put("time", it.time)
            }))
        }
        "prandom" -> ok(JSONArray(orders.values.filter { it.paid }.sortedByDescending { it.time }.take(p["num"]?.toIntOrNull() ?: 15).map {
            JSONObject().put("uid", it.account.id).put("name", it.account.name).put("user", it.account.user.take(3) + "***")
                .put("pic", it.account.pic).put("goods", it.subject).put("money", cents(it.cents)).put("time", it.time)
        }))
        "voice_billing" -> withUser(p) { voice(it, p) }
        else -> refuse("未知接口")
    }

    private fun app(endpoint: String, f: Map<String, String>, base: String): Answer {
        if (f["appid"] != appId) return refuse("应用不存在")
        return when (endpoint) {
            "qq_login.php" -> if (f["openid"].isNullOrBlank() || f["access_token"].isNullOrBlank()) refuse("QQ 授权信息无效")
                else ok(session(social("qq:${f["openid"]}")))
            "wechat_login.php" -> if (f["code"].isNullOrBlank()) refuse("微信授权码无效") else ok(session(social("wx:${f["code"]}")))
            "payment_app.php" -> withUser(f) { goodsOrder(it, f["gid"], f["way"].orEmpty(), base) }
            "fen_app.php" -> withUser(f) { pointsOrder(it, f["way"].orEmpty(), null, f["money_cents"], base) }
            else -> withUser(f) { account ->
                orders[f["order"]]?.takeIf { it.account === account }?.let { ok(status(it)) } ?: Answer(404, "订单不存在")
            }
        }
    }

    private fun comment(q: Map<String, String>, body: ByteArray, type: String): Answer {
        val uid = q["uid"].orEmpty()
        if (q["appid"] != appId || md5(appId + uid + q["timestamp"].orEmpty() + appKey) != q["sign"]) return refuse("签名校验失败")
        val account = accounts.values.find { it.id.toString() == uid } ?: return refuse("用户不存在")
        return when (q["act"]) {
            "list" -> ok(JSONArray(posts.filter { it.account === account }.reversed().map {
                JSONObject().put("content", it.content).put("time", it.time).put("reply", it.reply)
                    .put("avatar", account.pic).put("nickname", account.name)
            }))
            "post" -> {
                val content = multipart(body, type) {}["content"].orEmpty().trim()
                if (content.isEmpty()) refuse("反馈内容不能为空") else { posts += Post(account, content); ok(JSONObject().put("info", "提交成功")) }
            }
            else -> refuse("未知操作")
        }
    }

    private fun tools(q: Map<String, String>): Answer = when (q["action"]) {
        "list" -> ok(JSONArray(tools.map {
            JSONObject().put("id", it.id).put("name", it.name).put("description", it.description).put("url", it.url).put("download_count", it.downloads)
        }))
        "check" -> tools.find { it.id.toString() == q["id"] }?.let {
            it.downloads++
            ok(JSONObject().put("id", it.id).put("url", it.url).put("download_count", it.downloads))
        } ?: Answer(404, "工具不存在")
        else -> refuse("未知操作")
    }

    private fun register(user: String, password: String): Answer {
        if (user.isEmpty() || password.isEmpty()) return refuse("账号和密码不能为空")
        val account = Account(ids.incrementAndGet(), user, password, user, now())
        if (accounts.putIfAbsent(user, account) != null) return refuse("账号已存在")
        return ok(JSONObject().put("uid", account.id).put("info", "注册成功"))
    }

    /** The one account behind a social identity, created on first use. */
    private fun social(identity: String): Account =
        accounts.computeIfAbsent(identity) { Account(ids.incrementAndGet(), it, UUID.randomUUID().toString(), "用户" + ids.get(), now()) }

    private fun session(account: Account): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = account
        return JSONObject().put("token", token).put("uid", account.id)
    }

    private fun profile(a: Account): JSONObject {
        val member = a.vipUntil > System.currentTimeMillis()
        return JSONObject().put("id", a.id.toString()).put("user", a.user).put("name", a.name).put("fen", a.points.toString())
            .put("vip", if (member) "会员" else "普通用户").put("vipexp", if (member) format(a.vipUntil) else "--")
            .put("regtime", a.regTime).put("pic", a.pic)
    }

    private fun withUser(p: Map<String, String>, work: (Account) -> Answer): Answer =
        sessions[p["token"]]?.let(work) ?: refuse("登录已失效，请重新登录")

    private fun goodsOrder(account: Account, gid: String?, way: String, base: String): Answer {
        val item = (0 until goods.length()).map { goods.getJSONObject(it) }.find { it.optString("id") == gid } ?: return refuse("商品不存在")
        val cents = (item.optString("price").toBigDecimal() * 100.toBigDecimal()).toInt()
        return order(Order(newOrderNo(), account, item.optString("name"), way, cents, item, 0), base)
    }

    /** Points are bought at settings' fen_price_cents (10 when unset) each. */
    private fun pointsOrder(account: Account, way: String, want: String?, moneyCents: String?, base: String): Answer {
        val price = settings.optInt("fen_price_cents", 10)
        val points = want?.toIntOrNull() ?: ((moneyCents?.toIntOrNull() ?: 0) / price)
        if (points <= 0) return refuse("充值数量无效")
        return order(Order(newOrderNo(), account, "积分充值 $points", way, points * price, null, points), base)
    }

    private fun order(order: Order, base: String): Answer {
        if (order.way.isBlank()) return refuse("请选择支付方式")
        orders[order.oid] = order
        return ok(status(order).put("qrcode", "$base/pay/qr/${order.oid}").put("expire", 300).put("way", order.way)
            .put("money", cents(order.cents)).put("order_str", "oid=${order.oid}&way=${order.way}&money=${order.cents}"))
    }

    private fun status(order: Order) = JSONObject().put("oid", order.oid).put("status", if (order.paid) 1 else 0)

    private fun voice(account: Account, p: Map<String, String>): Answer = when (p["op"]) {
        "query" -> ok(JSONObject().put("points", account.points).put("paid", 0))
        "charge" -> {
            val cost = p["cost"]?.toIntOrNull() ?: 1
            if (account.points < cost) refuse("积分不足，请先充值") else {
                account.points -= cost
                log += Entry(account, "语音计费", "-$cost")
                ok(JSONObject().put("points", account.points))
            }
        }
        else -> refuse("未知操作")
    }

    /** Credits each order that has been marked paid since: points, or membership days. */
    private fun settle() = orders.values.filter { it.paid && !it.credited }.forEach { order ->
        order.credited = true
        val account = order.account
        if (order.points > 0) {
            account.points += order.points
            log += Entry(account, order.subject, "+${order.points}")
        }
        if (order.goods?.optString("type") == "vip") {
            account.vipUntil = maxOf(account.vipUntil, System.currentTimeMillis()) + order.goods.optLong("obtain") * 86_400_000L
        }
    }

    private fun newOrderNo() = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ids.incrementAndGet()

    private fun plainReply(answer: Answer): String = JSONObject().put("code", answer.code)
        .put(if (answer.code == 200) "data" else "msg", answer.payload).toString()

    private fun ok(payload: Any) = Answer(200, payload)
    private fun refuse(message: String) = Answer(400, message)

    private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    /** The text fields of a multipart body; the file part goes to onFile. */
    private fun multipart(body: ByteArray, type: String, onFile: (ByteArray) -> Unit): Map<String, String> {
        val fields = linkedMapOf<String, String>()
        for (part in String(body, Charsets.ISO_8859_1).split("--" + type.substringAfter("boundary="))) {
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if (head.contains("filename=")) onFile(value) else fields[name] = String(value, Charsets.UTF_8)
        }
        return fields
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun md5(value: String) = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun rc4(input: ByteArray): ByteArray {
        val key = rc4Key.toByteArray(Charsets.UTF_8)
        val s = IntArray(256) { it }
        var j = 0
        for (i in 0 until 256) {
            j = (j + s[i] + (key[i % key.size].toInt() and 255)) and 255
            s[i] = s[j].also { s[j] = s[i] }
        }
        var i = 0
        j = 0
        return ByteArray(input.size) { n ->
            i = (i + 1) and 255
            j = (j + s[i]) and 255
            s[i] = s[j].also { s[j] = s[i] }
            (input[n].toInt() xor s[(s[i] + s[j]) and 255]).toByte()
        }
    }

    private fun bytesToHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun hexToBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun cents(value: Int) = "%d.%02d".format(value / 100, value % 100)

    companion object {
        private fun format(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(millis))
        private fun now() = format(System.currentTimeMillis())

        /** Arguments: [port [appId appKey rc4Key]]; the defaults are the app's settings (res/values/settings.xml). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = AccountServer(args.getOrElse(1) { "10001" }, args.getOrElse(2) { "yxj-app-key" }, args.getOrElse(3) { "yxj-rc4-key" }, args.getOrElse(0) { "18080" }.toInt())
            println("账号服务替身已启动：${server.url}")
            Thread.currentThread().join()
        }
    }
}
