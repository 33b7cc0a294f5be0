/*
 * Implements a minimal WebSocket client over a raw TCP socket, wrapped in TLS for wss URLs, and
 * reports activity through emit as "open", "message", "error" and "close" events tagged with id.
 * connect() parses the URL, opens the socket, performs the HTTP upgrade handshake and then runs
 * readLoop on the calling thread, so it blocks until the connection ends. sendText and close may
 * be called from other threads, and every outgoing frame goes through sendFrame under writeLock.
 * finishClose is the single exit path, and the closed and closeEmitted flags make the close events
 * fire at most once, whichever side ends first.
 */
package com.rensatro.runtime

import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * 轻量原生 WebSocket 客户端（ws/wss），基于 JDK Socket + SSLSocket。
 */
class QkNativeWsClient(
    private val id: String,
    private val url: String,
    private val emit: (id: String, event: String, data: String) -> Unit
) {
    companion object {
        private const val TAG = "QkNativeWs"
        private const val OP_CONTINUATION = 0x0
        private const val OP_TEXT = 0x1
        private const val OP_BINARY = 0x2
        private const val OP_CLOSE = 0x8
        private const val OP_PING = 0x9
        private const val OP_PONG = 0xA
        /**
         * Applies only to the TCP connect; once connected, reads wait without any timeout.
         */
        private const val CONNECT_TIMEOUT_MS = 12_000
        /**
         * Upper bound on one incoming frame's payload; a larger declared length aborts the
         * connection.
         */
        private const val MAX_FRAME_BYTES = 8L * 1024 * 1024
        const val STATE_CONNECTING = 0
        const val STATE_OPEN = 1
        const val STATE_CLOSED = 3
    }

    /**
     * Read by sendText on other threads, hence volatile; it moves from CONNECTING to OPEN after
     * the handshake and to CLOSED once.
     */
    @Volatile
    var state = STATE_CONNECTING
        private set

    private var socket: Socket? = null

    private var output: OutputStream? = null

    private val closed = AtomicBoolean(false)
    /**
     * Makes the error and close events fire once even when close() and a failing read both reach
     * finishClose.
     */
    private val closeEmitted = AtomicBoolean(false)
    private val writeLock = Any()
    private val textBuffer = ByteArrayOutputStream()
    /**
     * True from an unfinished binary frame until its final fragment, so its continuations are
     * dropped with it instead of being read as text.
     */
    private var inBinary = false

    fun connect() {
        runCatching {
            val parsed = URI(url)
            val scheme = parsed.scheme?.lowercase().orEmpty()
            if (scheme != "ws" && scheme != "wss") throw IOException("不支持的协议: $scheme")
            val secure = scheme == "wss"
            val host = parsed.host ?: throw IOException("地址缺少域名")
            val port = if (parsed.port > 0) parsed.port else if (secure) 443 else 80
            val path = buildString {
                append(parsed.rawPath.orEmpty().ifEmpty { "/" })
                parsed.rawQuery?.takeIf { it.isNotEmpty() }?.let { append('?').append(it) }
            }
            val plain = Socket()
            plain.tcpNoDelay = true
            plain.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            val sock: Socket = if (secure) {
                // Layers TLS over the already connected socket; autoClose true means closing the
                // SSL socket also closes the plain one.
                val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, host, port, true) as SSLSocket
                ssl.soTimeout = 0
                ssl.startHandshake()
                // SSLSocket checks the certificate chain but not the host name, so the platform's
                // default verifier is applied explicitly.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
                    throw IOException("证书域名不匹配: $host")
                }
                ssl
            } else {
                plain
            }
            // close() may have run during the blocking connect or handshake; close was then
            // already emitted, so the new socket is just discarded.
            if (closed.get()) {
                runCatching { sock.close() }
                return
            }
            socket = sock
            val out = sock.getOutputStream()
            val input: InputStream = sock.getInputStream()
            output = out
            val keyBytes = ByteArray(16)
            SecureRandom().nextBytes(keyBytes)
            val wsKey = Base64.encodeToString(keyBytes, Base64.NO_WRAP)
            val defaultPort = if (secure) 443 else 80
            val hostHeader = if (port == defaultPort) host else "$host:$port"
            val request = StringBuilder()
                .append("GET ").append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(hostHeader).append("\r\n")
                .append("Upgrade: websocket\r\n")
                .append("Connection: Upgrade\r\n")
                .append("Sec-WebSocket-Key: ").append(wsKey).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n")
                .append("Origin: ").append(if (secure) "https" else "http").append("://").append(hostHeader).append("\r\n")
                .append("User-Agent: QkAppWebView\r\n")
                .append("\r\n")
                .toString()
            out.write(request.toByteArray(Charsets.UTF_8))
            out.flush()
            val statusLine = readHttpLine(input)
            // Any status line containing " 101" counts as a successful upgrade; anything else, or
            // end of stream, fails the connection.
            if (statusLine == null || !statusLine.contains(" 101")) {
                throw IOException("握手失败: ${statusLine ?: "无响应"}")
            }
            // 跳过其余响应头，直到空行
            while (true) {
                val hline = readHttpLine(input) ?: break
                if (hline.isEmpty()) break
            }
            state = STATE_OPEN
            emit(id, "open", "")
            readLoop(input)
            finishClose(error = false)
        }.onFailure {
            Log.w(TAG, "connect failed: ${it.message}")
            // Also reached when close() shuts the socket under a blocking read; closeEmitted then
            // suppresses duplicate events.
            finishClose(error = true)
        }
    }

    fun sendText(text: String): Boolean {
        // Returns false before the handshake or after closing; write failures also become false
        // instead of being thrown.
        if (state != STATE_OPEN) return false
        return runCatching { sendFrame(OP_TEXT, text.toByteArray(Charsets.UTF_8)) }.getOrDefault(false)
    }

    fun close() {
        if (closed.get()) return
        runCatching { sendFrame(OP_CLOSE, ByteArray(0)) }
        finishClose(error = false)
    }

    private fun readLoop(input: InputStream) {
        while (!closed.get()) {
            // 帧头：FIN/操作码，掩码位/负载长度
            val b0 = input.read()
            if (b0 < 0) break
            val b1 = input.read()
            if (b1 < 0) break
            val fin = (b0 and 0x80) != 0
            val opcode = b0 and 0x0F
            val masked = (b1 and 0x80) != 0
            var length = (b1 and 0x7F).toLong()
            // Length uses 7 bits, or marker 126 plus 16 bits, or 127 plus 64 bits; e.g. b1 = 0x7E
            // then 0x01 0x2C gives 300.
            if (length == 126L) length = readUnsigned(input, 2) else if (length == 127L) length = readUnsigned(input, 8)
            // A 64-bit length with its top bit set reads as negative and is rejected here, which
            // also keeps toInt below in range.
            if (length < 0 || length > MAX_FRAME_BYTES) throw IOException("帧过大: $length")
            val mask = if (masked) readRaw(input, 4) else null
            val payload = readRaw(input, length.toInt())
            if (mask != null) {
                for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
            }
            when (opcode) {
                // Continuation and text frames share textBuffer, so a fragmented message is
                // decoded as UTF-8 only after its final fragment; empty messages are dropped.
                OP_CONTINUATION, OP_TEXT -> {
                    if (opcode == OP_CONTINUATION && inBinary) { inBinary = !fin; continue }
                    textBuffer.write(payload)
                    if (fin) {
                        val text = textBuffer.toString(Charsets.UTF_8.name())
                        textBuffer.reset()
                        if (text.isNotEmpty()) emit(id, "message", text)
                    }
                }
                OP_CLOSE -> {
                    runCatching { sendFrame(OP_CLOSE, ByteArray(0)) }
                    return
                }
                // The pong echoes the ping payload unchanged; binary frames, pongs and other
                // opcodes are ignored.
                OP_PING -> runCatching { sendFrame(OP_PONG, payload) }
                OP_BINARY -> inBinary = !fin
                else -> Unit
            }
        }
    }

    private fun sendFrame(opcode: Int, payload: ByteArray): Boolean {
        synchronized(writeLock) {
            val out = output ?: return false
            val frame = ByteArrayOutputStream()
            frame.write(0x80 or (opcode and 0x0F))
            val length = payload.size
            when {
                // The 0x80 bit marks the payload as masked; e.g. 300 bytes encodes as 0xFE, 0x01,
                // 0x2C.
                length < 126 -> frame.write(0x80 or length)
                length < 65536 -> {
                    frame.write(0x80 or 126)
                    frame.write((length shr 8) and 0xFF)
                    frame.write(length and 0xFF)
                }
                else -> {
                    frame.write(0x80 or 127)
                    for (shift in 56 downTo 0 step 8) frame.write(((length.toLong() shr shift) and 0xFF).toInt())
                }
            }
            // 客户端发出的帧使用随机掩码
            val mask = ByteArray(4)
            SecureRandom().nextBytes(mask)
            frame.write(mask)
            val masked = ByteArray(length)
            for (i in 0 until length) masked[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
            out.write(frame.toByteArray())
            out.write(masked)
            out.flush()
            return true
        }
    }

    private fun finishClose(error: Boolean) {
        // The first caller wins; later calls from either thread return without emitting again.
        if (!closeEmitted.compareAndSet(false, true)) return
        closed.set(true)
        state = STATE_CLOSED
        runCatching { socket?.close() }
        if (error) emit(id, "error", "连接中断")
        emit(id, "close", "")
    }

    private fun readHttpLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.size() == 0) null else line.toString(Charsets.UTF_8.name())
            if (b == '\n'.code) {
                val text = line.toString(Charsets.UTF_8.name())
                // Lines end at LF with a trailing CR stripped; an empty line marks the end of the
                // headers.
                return text.removeSuffix("\r")
            }
            line.write(b)
        }
    }

    private fun readUnsigned(input: InputStream, bytes: Int): Long {
        var value = 0L
        repeat(bytes) {
            val b = input.read()
            if (b < 0) throw IOException("连接已断开")
            value = (value shl 8) or b.toLong()
        }
        return value
    }

    private fun readRaw(input: InputStream, bytes: Int): ByteArray {
        val buf = ByteArray(bytes)
        var read = 0
        // InputStream.read may return fewer bytes than asked, so it loops until the buffer is
        // full.
        while (read < bytes) {
            val n = input.read(buf, read, bytes - read)
            if (n <= 0) throw IOException("连接已断开")
            read += n
        }
        return buf
    }
}
