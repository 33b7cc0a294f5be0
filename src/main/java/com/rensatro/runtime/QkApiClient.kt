/*
 * Sends blocking HTTP requests to the server named by brand.verifyDomain for accounts, points,
 * payments, feedback and tools, and turns each reply into a Result. Most calls go through request,
 * which URL-encodes parameters in insertion order, appends a seconds timestamp t, signs the body
 * with MD5 and appKey, and optionally RC4-encrypts it into a hex data field before posting to
 * api.php. The remaining endpoints use formPost, multipartPost or directGet, which add no t or
 * sign fields. Every path ends in execute, which sends api.php replies to decodeApiResult and all
 * other replies to decodeResult.
 */
package com.rensatro.runtime

import android.content.Context
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.UUID

/**
 * Keeps no mutable state between calls, so calls are independent of each other. brand supplies the
 * domain, appId, appKey and rc4Key, and context is used only to read ANDROID_ID.
 */
class QkApiClient(private val context: Context, private val brand: QkBrandConfig) {

    /**
     * code holds a business code, an HTTP status, or -1 for a local failure. root is the parsed
     * reply, or an empty object when the reply could not be parsed, and data may be an object, an
     * array, a plain string or null.
     */
    data class Result(
        val code: Int,
        val root: JSONObject,
        val data: Any?,
        val message: String
    ) {
        /**
         * Only 0 and 2xx count as success, so the -1 from a network or parse failure fails, and so
         * do business codes such as 1 or 400.
         */
        val successful: Boolean
            get() = code == 0 || code in 200..299

        /**
         * Returns null when data holds another type, such as a plain string.
         */
        fun objectData(): JSONObject? = data as? JSONObject
        fun arrayData(): JSONArray? = data as? JSONArray
    }

    /**
     * With an empty parameter map, the signed body is just the timestamp t.
     */
    fun initialize() = request("ini")
    /** 扩展服务端配置：ini 请求附带 ua=1。 */
    fun extensionConfig() = request("ini", linkedMapOf(), "1")

    fun login(account: String, password: String) = request(
        "user_logon",
        linkedMapOf(
            "account" to account,
            "password" to password,
            "markcode" to machineCode(),
            "client_group" to "app"
        )
    )

    /**
     * The account is sent under both name and user, and inv is always "0".
     */
    fun register(account: String, password: String) = request(
        "user_reg",
        linkedMapOf(
            "name" to account,
            "user" to account,
            "password" to password,
            "inv" to "0",
            "markcode" to machineCode(),
            "reg_from" to "app"
        )
    )

    /** 提交第三方授权码进行登录。 */
    fun oauthLogin(provider: String, code: String) = request(
        "oauth_login",
        linkedMapOf(
            "provider" to provider,
            "code" to code,
            "markcode" to machineCode(),
            "reg_from" to "app",
            "client_group" to "app"
        )
    )

    /** 微信 / QQ 原生 SDK 授权后，把第三方身份提交给网站登录。 */
    fun nativeSocialLogin(provider: String, credential: String, accessToken: String = ""): Result {
        // An unsupported provider returns a local -1 Result before any network call is made.
        val endpoint = when (provider) {
            "wx" -> "${baseUrl()}/app/login/wechat_login.php"
            "qq" -> "${baseUrl()}/app/login/qq_login.php"
            else -> return Result(-1, JSONObject(), null, "不支持的第三方登录类型")
        }
        // These endpoints skip request, so the fields carry no t or sign and the reply is parsed
        // by decodeResult.
        val fields = linkedMapOf(
            "appid" to brand.appId,
            "markcode" to machineCode(),
            "client_group" to "app"
        )
        // For wx the credential goes out as code. The only other accepted provider, qq, sends it
        // as openid together with the access token.
        if (provider == "wx") fields["code"] = credential else {
            fields["openid"] = credential
            fields["access_token"] = accessToken
        }
        return formPost(endpoint, fields)
    }

    fun profile(token: String) = request("get_profile", linkedMapOf("token" to token))

    fun changeNickname(token: String, name: String) = request(
        "alter_name",
        linkedMapOf("token" to token, "name" to name)
    )

    /**
     * Authenticates with the account name and current password instead of a token.
     */
    fun changePassword(account: String, password: String, newPassword: String) = request(
        "alter_pass",
        linkedMapOf(
            "user" to account,
            "password" to password,
            "newpassword" to newPassword
        )
    )

    fun deleteUser(token: String) = request("user_del", linkedMapOf("token" to token))

    fun redeemCard(token: String, cardKey: String) = request(
        "card",
        linkedMapOf("token" to token, "kami" to cardKey)
    )

    /**
     * A null points or moneyCents leaves that field out entirely, so the call may send both
     * fields, one of them, or neither.
     */
    fun customPointsRecharge(
        token: String,
        paymentWay: String,
        points: Int?,
        moneyCents: Int?
    ): Result {
        val fields = linkedMapOf(
            "token" to token,
            "way" to paymentWay
        )
        points?.let { fields["fen_want"] = it.toString() }
        moneyCents?.let { fields["money_cents"] = it.toString() }
        return request("fen_recharge", fields)
    }

    fun voiceBilling(
        operation: String,
        token: String,
        fields: LinkedHashMap<String, String>
    ): Result {
        // Caller fields are added after token and op, so a caller key named token or op overwrites
        // them. Because the map is a LinkedHashMap, an overwritten key keeps its original position
        // in the signed body.
        val body = linkedMapOf("token" to token, "op" to operation)
        body.putAll(fields)
        return request("voice_billing", body)
    }

    /**
     * The text parameters are signed through multipartApiRequest, but the file bytes are not part
     * of the signature.
     */
    fun uploadAvatar(
        token: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        uploadType: String
    ) = multipartApiRequest(
        "upic",
        linkedMapOf("token" to token, "upt" to uploadType),
        "uploadedfile",
        bytes,
        fileName,
        mimeType
    )

    fun goods() = request("goods")

    /**
     * Unlike recentBuyers, the limit here is sent without clamping.
     */
    fun pointsLog(token: String, limit: Int = 30) = request(
        "fen_log",
        linkedMapOf("token" to token, "limit" to limit.toString())
    )

    /** 最近支付动态：prandom 接口，数量限制在 1..20。 */
    fun recentBuyers(limit: Int = 15) = request(
        "prandom",
        linkedMapOf("num" to limit.coerceIn(1, 20).toString(), "sort" to "latest")
    )

    fun createPayment(token: String, goodsId: String, paymentWay: String) = request(
        "payment",
        linkedMapOf(
            "token" to token,
            "gid" to goodsId,
            "way" to paymentWay
        )
    )

    /** 应用内商品支付：payment_app 接口。 */
    fun createAppPayment(token: String, goodsId: String, paymentWay: String) = formPost(
        "${baseUrl()}/app/pay/payment_app.php",
        linkedMapOf("appid" to brand.appId, "token" to token, "way" to paymentWay, "gid" to goodsId)
    )

    /** 积分自定义充值：按金额（分）创建支付。 */
    fun createPointsAppPayment(token: String, paymentWay: String, moneyCents: Int) = formPost(
        "${baseUrl()}/app/pay/fen_app.php",
        linkedMapOf(
            "appid" to brand.appId,
            "token" to token,
            "way" to paymentWay,
            "money_cents" to moneyCents.toString()
        )
    )

    fun checkPayment(token: String, orderNo: String) = request(
        "pay_res",
        linkedMapOf("token" to token, "oid" to orderNo)
    )

    /** 不带 token 的订单查询。 */
    fun checkPayment(orderNo: String) = request(
        "pay_res",
        linkedMapOf("oid" to orderNo)
    )

    /** 抖店订单确认（way=dy）。 */
    fun checkDouyinOrder(token: String, orderNo: String) = formPost(
        "${baseUrl()}/app/pay/check_order.php",
        linkedMapOf("appid" to brand.appId, "token" to token, "order" to orderNo, "way" to "dy")
    )

    /**
     * The signature is the MD5 of appId, uid, timestamp and appKey joined with no separators, and
     * it travels in the query string.
     */
    fun feedbackList(uid: String): Result {
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        val sign = md5(brand.appId + uid + timestamp + brand.appKey)
        return directGet(
            "${commentEndpoint()}?act=list&appid=${encode(brand.appId)}" +
                "&uid=${encode(uid)}&timestamp=$timestamp&sign=$sign"
        )
    }

    /**
     * Uses the same query-string signature as feedbackList. The content field is not covered by
     * it.
     */
    fun postFeedback(uid: String, account: String, nickname: String, content: String): Result {
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        val sign = md5(brand.appId + uid + timestamp + brand.appKey)
        return multipartPost(
            "${commentEndpoint()}?act=post&appid=${encode(brand.appId)}" +
                "&uid=${encode(uid)}&timestamp=$timestamp&sign=$sign",
            linkedMapOf("content" to content)
        )
    }

    fun tools() = directGet("${baseUrl()}/extend/api/tools.php?action=list&type=app&icons=1")

    fun toolCheck(id: Int, quota: String): Result {
        // A non-blank quota is appended raw after '&', without encoding. For example, id 5 with
        // quota "n=3" gives "...&id=5&n=3", and a blank quota adds nothing.
        val suffix = quota.takeIf { it.isNotBlank() }?.let { "&$it" }.orEmpty()
        return directGet("${baseUrl()}/extend/api/tools.php?action=check&id=$id$suffix")
    }

    /**
     * The optional uaQuery adds a ua parameter to the URL, and extensionConfig passes "1" for it.
     */
    private fun request(
        action: String,
        parameters: LinkedHashMap<String, String> = linkedMapOf(),
        uaQuery: String? = null
    ): Result {
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        // Values are URL-encoded but keys are not. For example, {token: "a b"} becomes
        // "token=a%20b&t=<ts>", and an empty map yields only "t=<ts>".
        val plainBody =
            parameters.entries.joinToString("&") {
                "${it.key}=${encode(it.value)}"
            }.let { body ->
                if (body.isBlank()) "t=$timestamp" else "$body&t=$timestamp"
            }
        // The signature always covers the plaintext body, so the sign value is the same whether or
        // not the body is then encrypted.
        val sign = md5("$plainBody&${brand.appKey}")
        val finalBody =
            if (brand.rc4Key.isBlank()) {
                "$plainBody&sign=$sign"
            } else {
                // The key is rc4Key as UTF-8 bytes, and the ciphertext is sent as lowercase hex in
                // a single data field.
                val encrypted = rc4(brand.rc4Key.toByteArray(Charsets.UTF_8), plainBody.toByteArray(Charsets.UTF_8))
                "data=${bytesToHex(encrypted)}&sign=$sign"
            }
        val url = apiUrl(action) + uaQuery?.let { "&ua=${encode(it)}" }.orEmpty()
        return execute(
            url,
            "POST",
            "application/x-www-form-urlencoded; charset=UTF-8",
            finalBody.toByteArray(Charsets.UTF_8),
            apiProtocol = true
        )
    }

    /**
     * 签名后的 multipart 接口请求：配置了 RC4 key 时参数加密为 data 字段，
     * 否则以明文字段加 t/sign 提交；文件保留原始字节。
     */
    private fun multipartApiRequest(
        action: String,
        parameters: LinkedHashMap<String, String>,
        fileField: String,
        fileBytes: ByteArray,
        fileName: String,
        mimeType: String
    ): Result {
        // Builds the same plaintext and sign as request, but the final fields become multipart
        // parts instead of a form body.
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        val plainBody = parameters.entries
            .joinToString("&") { "${it.key}=${encode(it.value)}" }
            .let { body -> if (body.isBlank()) "t=$timestamp" else "$body&t=$timestamp" }
        val sign = md5("$plainBody&${brand.appKey}")
        val fields = linkedMapOf<String, String>()
        if (brand.rc4Key.isBlank()) {
            // Plain mode sends the raw, unencoded values as parts, even though the sign was
            // computed over their URL-encoded form.
            fields.putAll(parameters)
            fields["t"] = timestamp
            fields["sign"] = sign
        } else {
            val encrypted = rc4(brand.rc4Key.toByteArray(Charsets.UTF_8), plainBody.toByteArray(Charsets.UTF_8))
            fields["data"] = bytesToHex(encrypted)
            fields["sign"] = sign
        }
        return multipartPost(apiUrl(action), fields, fileField, fileBytes, fileName, mimeType, apiProtocol = true)
    }

    /**
     * Has no body or content type, and the reply goes through decodeResult.
     */
    private fun directGet(url: String) = execute(url, "GET")

    /**
     * Both names and values are encoded here, while request encodes only values.
     */
    private fun formPost(url: String, fields: Map<String, String>): Result {
        val body = fields.entries
            .joinToString("&") { (name, value) ->
                "${encode(name)}=${encode(value)}"
            }
            .toByteArray(Charsets.UTF_8)
        return execute(url, "POST", "application/x-www-form-urlencoded; charset=UTF-8", body)
    }

    private fun multipartPost(
        url: String,
        fields: Map<String, String>,
        fileField: String? = null,
        fileBytes: ByteArray? = null,
        fileName: String? = null,
        mimeType: String? = null,
        apiProtocol: Boolean = false
    ): Result {
        // A fresh random boundary is used for each call, and field values are written verbatim
        // between boundaries.
        val boundary = "QkRuntime-${UUID.randomUUID()}"
        val body = ByteArrayOutputStream().use { output ->
            fields.forEach { (name, value) ->
                output.write(
                    "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
                        .toByteArray(Charsets.UTF_8)
                )
            }
            // The file part is written only when all four file arguments are non-null. Otherwise
            // the body holds the text fields alone.
            if (fileField != null && fileBytes != null && fileName != null && mimeType != null) {
                output.write(
                    ("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; " +
                        "filename=\"$fileName\"\r\nContent-Type: $mimeType\r\n\r\n")
                        .toByteArray(Charsets.UTF_8)
                )
                output.write(fileBytes)
                output.write("\r\n".toByteArray(Charsets.UTF_8))
            }
            output.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            output.toByteArray()
        }
        return execute(
            url,
            "POST",
            "multipart/form-data; boundary=$boundary",
            body,
            apiProtocol = apiProtocol
        )
    }

    private fun execute(
        url: String,
        method: String,
        contentType: String? = null,
        body: ByteArray? = null,
        apiProtocol: Boolean = false
    ): Result {
        // Writing the body through outputStream sends the request. Any exception while opening or
        // writing becomes a -1 Result carrying the exception message.
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "QkRuntimeAndroid/1.0")
                if (contentType != null) {
                    setRequestProperty("Content-Type", contentType)
                }
                if (body != null) {
                    doOutput = true
                    outputStream.use { it.write(body) }
                }
            }
        } catch (error: Exception) {
            return Result(-1, JSONObject(), null, error.message ?: "网络请求失败")
        }

        return try {
            val status = connection.responseCode
            // errorStream can be null for non-2xx replies, and the elvis below then treats the
            // body as empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // For api.php, a non-2xx status discards the body and reports the HTTP status as the
            // code.
            if (apiProtocol && status !in 200..299) {
                Result(status, JSONObject(), null, "服务器请求失败（HTTP $status）")
            } else if (apiProtocol) {
                decodeApiResult(text)
            } else {
                decodeResult(status, text)
            }
        } catch (error: Exception) {
            Result(-1, JSONObject(), null, error.message ?: "网络请求失败")
        } finally {
            // Runs even after an exception, so every connection is released.
            connection.disconnect()
        }
    }

    /**
     * Unparsable text yields -1. Otherwise code defaults to -1 when it is missing.
     */
    private fun decodeApiResult(text: String): Result {
        val root = runCatching { JSONObject(text) }.getOrNull()
            ?: return Result(-1, JSONObject(), null, "服务器返回格式无效")
        val code = root.optInt("code", -1)
        val rawDataMessage = root.opt("msg")
        val msgField = rawDataMessage as? String
        val decryptedMessage = msgField?.let { decryptApiMessage(it) }
        // An object or array in msg is used directly, and a missing msg string falls back to the
        // data field. Decrypted text is parsed as an object, then as an array, and failing both,
        // data keeps the original msg string, not the decrypted one.
        val data = when {
            rawDataMessage is JSONObject || rawDataMessage is JSONArray -> rawDataMessage
            msgField == null -> root.opt("data")
            else -> decryptedMessage?.let {
                runCatching { JSONObject(it) }.getOrNull() ?: runCatching { JSONArray(it) }.getOrNull()
            } ?: rawDataMessage
        }
        // A msg longer than 20 characters that is all even-length hex is treated as leftover
        // ciphertext and kept out of the message.
        val likelyUnexpectedEncryptedHex =
            msgField?.length?.let { it > 20 && isEvenHex(msgField) } == true

        val objectData = data as? JSONObject
        // Message keys are checked in data first. If none is set, the fallbacks are decrypted msg,
        // raw msg, root message, then defaults. For example, msg decrypting to {"token":"x"} gives
        // that object as data and its JSON text as the message.
        val message = objectData?.let {
            listOf("message", "msg", "error", "info")
                .map { key -> it.optString(key) }
                .firstOrNull { value -> value.isNotBlank() }
        } ?: run {
            decryptedMessage?.takeIf { it.isNotBlank() }
                ?: msgField?.takeIf { it.isNotBlank() }?.takeIf { !likelyUnexpectedEncryptedHex }
                ?: root.optString("message").takeIf { it.isNotBlank() }
                ?: if (code == 200) "请求成功" else "服务器未返回有效结果"
        }
        return Result(code, root, data, message)
    }

    /** msg 为偶数长度 hex 时按 RC4 解密并以 GBK 解码；解密失败返回 null。 */
    private fun decryptApiMessage(value: String): String? {
        // Blank input gives null, and non-hex input is returned unchanged as plain text.
        if (value.isBlank()) return null
        if (!isEvenHex(value)) return value
        return runCatching {
            val encrypted = hexToBytes(value)
            val gbkBytes = rc4(brand.rc4Key.toByteArray(Charsets.UTF_8), encrypted)
            // Replies are decoded as GBK, while requests encrypt UTF-8 bytes.
            String(gbkBytes, Charset.forName("GBK"))
        }.getOrNull()
    }

    private fun decodeResult(status: Int, text: String): Result {
        val root = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
        // Non-blank text that is not a JSON object, or is "{}", returns the raw text as data with
        // the HTTP status as code.
        if (root.length() == 0 && text.isNotBlank()) {
            return Result(status, root, text, "服务器返回格式异常")
        }
        val data = decodeData(root)
        // The business code is read from data first, then from root, then taken from HTTP status.
        // For example, HTTP 200 with {"status":"1"} gives code 1, which is unsuccessful.
        val effectiveStatus = businessCode(data) ?: businessCode(root) ?: status
        val message = readMessage(
            root,
            data,
            if (effectiveStatus in 0..299) "请求成功" else "请求失败（$effectiveStatus）"
        )
        return Result(effectiveStatus, root, data, message)
    }

    /** 取 code/status/ret/errno 中第一个可解析为整数的业务码。 */
    private fun businessCode(value: Any?): Int? {
        // Non-objects give null. A key holding a boolean or other type is skipped, so
        // {"code":true,"status":" 3 "} yields 3.
        val objectValue = value as? JSONObject ?: return null
        return listOf("code", "status", "ret", "errno").firstNotNullOfOrNull { key ->
            if (!objectValue.has(key)) return@firstNotNullOfOrNull null
            when (val raw = objectValue.opt(key)) {
                is Number -> raw.toInt()
                is String -> raw.trim().toIntOrNull()
                else -> null
            }
        }
    }

    private fun decodeData(root: JSONObject): Any? {
        // An explicit data key wins, even when it holds a JSON null.
        if (root.has("data")) return root.opt("data")
        val message = root.opt("msg")
        if (message is JSONObject || message is JSONArray) return message
        if (message is String && message.isNotBlank()) {
            // Decrypts only when rc4Key is configured. If decryption fails, the original msg is
            // kept.
            val plain = if (brand.rc4Key.isNotBlank() && isEvenHex(message)) {
                runCatching { String(rc4(brand.rc4Key.toByteArray(Charsets.UTF_8), hexToBytes(message)), Charset.forName("GBK")) }
                    .getOrDefault(message)
            } else {
                message
            }
            return runCatching { JSONObject(plain) }.getOrNull()
                ?: runCatching { JSONArray(plain) }.getOrNull()
                ?: plain
        }
        // Without data or a usable msg, the whole root serves as data, or null when root is empty.
        return root.takeIf { it.length() > 0 }
    }

    /**
     * The data object is searched before root, and each is checked in the order message, error,
     * info, msg. Hex-looking values of any length are skipped, unlike the more-than-20-character
     * rule in decodeApiResult.
     */
    private fun readMessage(root: JSONObject, data: Any?, fallback: String): String {
        return listOfNotNull(data as? JSONObject, root)
            .firstNotNullOfOrNull { source ->
                listOf("message", "error", "info", "msg")
                    .firstNotNullOfOrNull { key ->
                        source.optString(key).takeIf { it.isNotBlank() && !isEvenHex(it) }
                    }
            } ?: fallback
    }

    /**
     * The action is inserted unencoded, while appId is encoded.
     */
    private fun apiUrl(action: String): String =
        "${baseUrl()}/api.php?act=$action&app=${encode(brand.appId)}"

    /**
     * Trims whitespace and every trailing slash, so a domain ending in "//" loses both slashes.
     */
    private fun baseUrl(): String = brand.verifyDomain.trim().trimEnd('/')

    /** 反馈接口位于网站根目录的 comment.php。 */
    private fun commentEndpoint(): String = "${baseUrl()}/comment.php"

    /**
     * When ANDROID_ID is null, "android=" is hashed, so every such device gets the same machine
     * code.
     */
    private fun machineCode(): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        return md5("android=${androidId ?: ""}")
    }

    /**
     * URLEncoder turns spaces into '+', and these are replaced with %20. A literal plus is already
     * %2B, so it is not affected.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * The result is 32 lowercase hex characters. %02x formats a negative byte as unsigned, so -1
     * becomes "ff".
     */
    private fun md5(value: String): String =
        MessageDigest.getInstance("MD5")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * The S-box is rebuilt on every call, so one function both encrypts and decrypts with no state
     * carried between calls.
     */
    private fun rc4(key: ByteArray, input: ByteArray): ByteArray {
        val sbox = IntArray(256) { it }
        var j = 0
        for (i in 0 until 256) {
            // Kotlin bytes are signed, so each key byte is masked into 0..255 before it is added.
            j = (j + sbox[i] + (key[i % key.size].toInt() and 255)) and 255
            val value = sbox[i]
            sbox[i] = sbox[j]
            sbox[j] = value
        }

        var i = 0
        j = 0
        // Each output byte is the input byte XORed with the next keystream byte, so the output has
        // the same length as the input.
        return ByteArray(input.size) { index ->
            i = (i + 1) and 255
            j = (j + sbox[i]) and 255
            val value = sbox[i]
            sbox[i] = sbox[j]
            sbox[j] = value
            (input[index].toInt() xor sbox[(sbox[i] + sbox[j]) and 255]).toByte()
        }
    }

    private fun bytesToHex(value: ByteArray): String =
        value.joinToString("") { "%02x".format(it) }

    /**
     * Callers check isEvenHex first. With odd-length input, the last character would be ignored.
     */
    private fun hexToBytes(value: String): ByteArray {
        val result = ByteArray(value.length / 2)
        for (index in result.indices) {
            val offset = index * 2
            result[index] = value.substring(offset, offset + 2).toInt(16).toByte()
        }
        return result
    }

    /**
     * Accepts both upper and lower case, and empty strings are rejected.
     */
    private fun isEvenHex(value: String): Boolean =
        value.isNotEmpty() && value.length % 2 == 0 &&
            value.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
}
