/*
 * Tests the native WebSocket client behind the QkNativeWs page bridge against WsPeer, a local peer
 * on which the test reads and writes frames by WebSocket opcode. The first test goes through the
 * bridge by reflection, as page script would. The other tests build QkNativeWsClient directly,
 * connect it on a background thread while the peer accepts, and check the event sequence a
 * Recorder collects.
 */
package com.galdera.yinxiaojing

import android.content.Intent
import com.rensatro.runtime.QkNativeWsClient
import com.rensatro.runtime.QkWebPageActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NativeWsTest {
    @get:Rule val app = AppRule()

    @Test fun pageScriptsOpenSendPollAndCloseThroughTheBridge() {
        app.launch()
        val page = Robolectric.buildActivity(QkWebPageActivity::class.java, Intent().putExtra(QkWebPageActivity.EXTRA_URL, "about:blank")).setup().get()
        val web = page.webView()
        val bridge = shadowOf(web).getJavascriptInterface("QkNativeWs")
        // Calls the first public bridge method with that name, passing string arguments, the only
        // kind the page side sends.
        fun call(name: String, vararg args: String): Any? = bridge.javaClass.methods.first { it.name == name }.invoke(bridge, *args)
        WsPeer().use { peer ->
            val id = call("open", peer.url) as String
            peer.accept()
            assertEquals("GET /chat?room=1 HTTP/1.1", peer.requestLine)
            waitFor("open") { call("readyState", id) == QkNativeWsClient.STATE_OPEN }
            assertEquals(true, call("send", id, "你好"))
            assertEquals(0x1 to "你好", peer.read().let { it.first to String(it.second) })
            // A text frame with fin unset followed by a continuation frame (opcode 0x0) is
            // expected to arrive as one message, "hello", before "second".
            peer.write(0x1, "hel".toByteArray(), fin = false)
            peer.write(0x0, "lo".toByteArray())
            peer.write(0x1, "second".toByteArray())
            val messages = mutableListOf<String>()
            waitFor("messages") {
                // Messages are gathered across polls until two have arrived; each poll answers
                // JSON with a msgs array.
                val polled = JSONObject(call("poll", id) as String).getJSONArray("msgs")
                (0 until polled.length()).forEach { messages += polled.getString(it) }
                messages.size == 2
            }
            assertEquals(listOf("hello", "second"), messages)
            // Besides polling, the bridge also notifies the page by evaluating
            // window.__qkNativeWsEvent.
            assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("window.__qkNativeWsEvent("))
            call("close", id)
            // close sends a close frame (opcode 0x8), and readyState then reports 3, the WebSocket
            // CLOSED value.
            assertEquals(0x8, peer.read().first)
            assertEquals(3, call("readyState", id))
            // A blank URL opens nothing and returns an empty id.
            assertEquals("", call("open", " "))
        }
    }

    /**
     * Records each event as its type, or type:data when data is not empty. The list is a
     * CopyOnWriteArrayList because the client thread adds events while the test thread reads them.
     */
    private class Recorder : (String, String, String) -> Unit {
        val events = CopyOnWriteArrayList<String>()
        override fun invoke(id: String, type: String, data: String) { events += if (data.isEmpty()) type else "$type:$data" }
    }

    private fun connect(peer: WsPeer, recorder: Recorder): QkNativeWsClient {
        val client = QkNativeWsClient("c1", peer.url, recorder)
        // connect blocks until the handshake, so it runs on its own thread while peer.accept on
        // the test thread completes the handshake.
        thread { client.connect() }
        peer.accept()
        waitFor("open") { client.state == QkNativeWsClient.STATE_OPEN }
        return client
    }

    @Test fun pingIsAnsweredWithItsPayloadAndAServerCloseIsEchoedAndReportedOnce() {
        val recorder = Recorder()
        WsPeer().use { peer ->
            val client = connect(peer, recorder)
            // A ping (0x9) is expected to be answered by a pong (0xA) carrying the same bytes, as
            // the WebSocket protocol requires.
            peer.write(0x9, byteArrayOf(1, 2, 3))
            val pong = peer.read()
            assertEquals(0xA, pong.first)
            assertArrayEquals(byteArrayOf(1, 2, 3), pong.second)
            // An empty close frame from the server is echoed back. Calling client.close afterwards
            // adds no second close event, and sendText then returns false.
            peer.write(0x8, ByteArray(0))
            assertEquals(0x8, peer.read().first)
            waitFor("close") { client.state == QkNativeWsClient.STATE_CLOSED }
            client.close()
            assertEquals(listOf("open", "close"), recorder.events)
            assertEquals(false, client.sendText("late"))
        }
    }

    @Test fun aFrameOverTheLimitEndsTheConnectionWithOneErrorAndOneClose() {
        val recorder = Recorder()
        WsPeer().use { peer ->
            val client = connect(peer, recorder)
            // Only the frame header declares the length, one byte over 8 MiB; no payload is needed
            // for the client to reject the frame.
            peer.write(0x1, ByteArray(0), declared = 8L * 1024 * 1024 + 1)
            waitFor("close") { recorder.events.contains("close") }
            client.close()
            assertEquals(listOf("open", "error:连接中断", "close"), recorder.events)
        }
    }

    @Test fun anUnsupportedSchemeReportsAnErrorAndAClose() {
        val recorder = Recorder()
        // connect runs on the test thread here, because an http scheme is expected to fail at once
        // with an error event and then a close event.
        QkNativeWsClient("c2", "http://localhost/", recorder).connect()
        assertEquals(listOf("error:连接中断", "close"), recorder.events)
    }
}
