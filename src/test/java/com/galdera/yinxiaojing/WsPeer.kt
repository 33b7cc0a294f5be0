/*
 * A one-client WebSocket server for tests. It listens on a free loopback port, answers the HTTP
 * upgrade handshake and then reads masked client frames and writes unmasked server frames.
 * accept() must run before read() or write(), because both use the socket and stream it sets.
 */
package com.galdera.yinxiaojing

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64

/** One ws:// peer on loopback for the socket bridge: takes one connection and speaks frames by hand. */
class WsPeer : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, and the backlog of 1 fits the single expected
     * connection.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val url = "ws://${server.inetAddress.hostAddress}:${server.localPort}/chat?room=1"
    private lateinit var socket: Socket
    private lateinit var input: DataInputStream
    var requestLine = ""

    fun accept() {
        // Both the accept and later reads give up after 10 seconds, so a client that never
        // connects or stalls fails the test instead of hanging it.
        server.soTimeout = 10_000
        socket = server.accept().apply { soTimeout = 10_000 }
        input = DataInputStream(socket.getInputStream())
        // Header lines are read up to the blank line that ends the handshake. readLine also
        // returns an empty string at end of stream, so a dropped connection stops the loop as
        // well.
        val head = generateSequence { readLine() }.takeWhile { it.isNotEmpty() }.toList()
        requestLine = head.first()
        val key = head.first { it.startsWith("Sec-WebSocket-Key:") }.substringAfter(':').trim()
        // Per RFC 6455, the accept value is the Base64 SHA-1 of the client's key joined with the
        // protocol's fixed GUID.
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        socket.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
    }

    private fun readLine(): String = buildString {
        // Reads byte by byte, drops CR and stops at LF or end of stream. Each byte becomes one
        // char, so non-ASCII header bytes are not decoded as UTF-8.
        while (true) { val c = input.read(); if (c < 0 || c == '\n'.code) break; if (c != '\r'.code) append(c.toChar()) }
    }

    /** Reads one client frame: its opcode and unmasked payload. */
    fun read(): Pair<Int, ByteArray> {
        val b0 = input.readUnsignedByte()
        val b1 = input.readUnsignedByte()
        check(b1 and 0x80 != 0) { "client frames are masked" }
        // A 7-bit length of 126 means the next 2 bytes hold the length, and 127 means the next 8,
        // which are cut down to an Int.
        val length = when (val short = b1 and 0x7F) { 126 -> input.readUnsignedShort(); 127 -> input.readLong().toInt(); else -> short }
        val mask = ByteArray(4).also { input.readFully(it) }
        val payload = ByteArray(length).also { input.readFully(it) }
        // The opcode is the low 4 bits of the first byte, and the FIN and reserved bits are
        // ignored. Payload byte n is XORed with mask[n mod 4], so byte 5 uses mask[1].
        return (b0 and 0x0F) to ByteArray(length) { (payload[it].toInt() xor mask[it and 3].toInt()).toByte() }
    }

    /** Writes one unmasked server frame; a declared length may be given to claim more than is sent. */
    fun write(opcode: Int, payload: ByteArray, fin: Boolean = true, declared: Long = payload.size.toLong()) {
        val head = java.io.ByteArrayOutputStream()
        // Passing fin = false clears the top bit, so tests can send fragments.
        head.write((if (fin) 0x80 else 0) or opcode)
        when {
            // The length byte has no mask bit. For example, 300 is written as 126 followed by 0x01
            // 0x2C, and 65536 or more as 127 followed by 8 big-endian bytes. The payload is sent
            // whole whatever length is declared.
            declared < 126 -> head.write(declared.toInt())
            declared < 65536 -> { head.write(126); head.write((declared shr 8).toInt() and 0xFF); head.write(declared.toInt() and 0xFF) }
            else -> { head.write(127); for (shift in 56 downTo 0 step 8) head.write(((declared shr shift) and 0xFF).toInt()) }
        }
        socket.getOutputStream().apply { write(head.toByteArray()); write(payload); flush() }
    }

    /**
     * runCatching covers a socket that was never set because accept() did not run.
     */
    override fun close() { runCatching { socket.close() }; server.close() }
}
