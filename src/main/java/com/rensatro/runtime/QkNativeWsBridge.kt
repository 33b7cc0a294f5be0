/*
 * Lets JavaScript in a WebView open, send on, close and poll native socket connections addressed
 * by string ids. open registers a client and its message queue, then connects on a daemon thread;
 * the client reports events through dispatch, which buffers messages for poll and also pushes each
 * event to window.__qkNativeWsEvent. A close event drops both the client and its queue.
 */
package com.rensatro.runtime

import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebView 原生 WebSocket 逃生舱
 */
internal class QkNativeWsBridge(private val webView: WebView) {
    private val clients = ConcurrentHashMap<String, QkNativeWsClient>()
    private val queues = ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>()
    private val seq = AtomicInteger(0)

    @JavascriptInterface
    fun open(url: String?): String {
        val clean = url.orEmpty().trim()
        if (clean.isEmpty()) return ""
        // Ids are unique per bridge: the counter yields qkws1, qkws2 and so on.
        val id = "qkws" + seq.incrementAndGet()
        val client = QkNativeWsClient(id, clean) { cid, type, data -> dispatch(cid, type, data) }
        clients[id] = client
        queues[id] = ConcurrentLinkedQueue()
        // Connecting off the calling thread lets open return the id at once.
        Thread({ client.connect() }, "QkNativeWs-$id").apply { isDaemon = true }.start()
        return id
    }

    @JavascriptInterface
    fun send(id: String?, text: String?): Boolean = clients[id.orEmpty().trim()]?.sendText(text.orEmpty()) ?: false

    @JavascriptInterface
    fun close(id: String?) { clients.remove(id.orEmpty().trim())?.close() }

    @JavascriptInterface
    fun readyState(id: String?): Int = clients[id.orEmpty().trim()]?.state ?: QkNativeWsClient.STATE_CLOSED

    @JavascriptInterface
    fun poll(id: String?): String {
        val clean = id.orEmpty().trim()
        val client = clients[clean]
        val arr = JSONArray()
        // Drains every queued message, so each one is returned at most once.
        queues[clean]?.let { q -> while (true) { val m = q.poll() ?: break; arr.put(m) } }
        return JSONObject().put("state", client?.state ?: QkNativeWsClient.STATE_CLOSED).put("msgs", arr).toString()
    }

    fun release() {
        val all = clients.values.toList()
        clients.clear()
        all.forEach { runCatching { it.close() } }
    }

    private fun dispatch(id: String, type: String, data: String) {
        // Removing the client first makes later readyState and poll calls report STATE_CLOSED.
        if (type == "close") clients.remove(id)
        if (type == "message") {
            val q = queues.getOrPut(id) { ConcurrentLinkedQueue() }
            q.add(data)
            // 每个连接最多保留 100 条未读消息
            while (q.size > 100) q.poll()
        }
        if (type == "close") queues.remove(id)
        val event = JSONObject().put("id", id).put("type", type).put("data", data)
        // WebView calls belong on its UI thread, so the event script is posted there.
        webView.post { runCatching { webView.evaluateJavascript("window.__qkNativeWsEvent($event);", null) } }
    }
}
