/*
 * Keeps one WebSocket open to the realtime endpoint and turns inserted rows into Msg callbacks.
 * start() stores the token, opens the socket and launches a heartbeat loop. onOpen then joins the
 * topic and pushes the current token. Each incoming frame goes through handle() to onInsert.
 * Failures and closes schedule a delayed reconnect, which runs only while the heartbeat job is
 * active, so stop() also ends reconnection.
 */
package ir.melnonor.app.realtime

import ir.melnonor.app.data.APP_JSON
import ir.melnonor.app.data.Msg
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal Phoenix protocol (vsn 1.0.0) realtime client.
 * - Subscribes to INSERT events on public.messages.
 * - Sends heartbeats every 25s to keep the connection alive.
 *
 * The `onInsert` callback is invoked on whatever thread the WebSocket listener runs on;
 * caller is responsible for switching to IO/main if needed.
 */
class RealtimeClient(
    private val urlBase: String,
    private val anon: String,
    private val http: OkHttpClient,
    private val scope: CoroutineScope,
    private val onInsert: (Msg) -> Unit,
) {
    /**
     * Set true only in onOpen and false on failure, close or stop; it gates heartbeats, token
     * pushes and reconnects.
     */
    private val connected = AtomicBoolean(false)
    private var ws: WebSocket? = null
    /**
     * Shared by join, heartbeat and token messages, so refs run 1, 2, 3 across all of them.
     */
    private val refCounter = AtomicInteger()
    private var hbJob: Job? = null
    /**
     * Written from caller threads and read in onOpen on the listener's thread.
     */
    @Volatile private var accessToken: String? = null

    private val TOPIC = "realtime:public:messages"

    private fun nextRef() = refCounter.incrementAndGet().toString()

    private val wsUrl: String get() =
        urlBase.replace("https://", "wss://") +
            "/realtime/v1/websocket?apikey=$anon&vsn=1.0.0"

    fun start(token: String?) {
        // Stored before the connected check, so a repeat call while connected only updates the
        // token used by the next join.
        accessToken = token
        if (connected.get()) return
        connect()
        // Cancels any earlier loop so two heartbeat loops never run at once.
        hbJob?.cancel()
        hbJob = scope.launch(Dispatchers.IO) {
            while (true) {
                // The delay comes first, so the first heartbeat goes out 25 s after start; the
                // loop keeps running while disconnected and only skips sending.
                delay(25_000)
                if (connected.get()) send("phoenix", "heartbeat", null, nextRef())
            }
        }
    }

    fun setToken(token: String?) {
        accessToken = token
        // A null token is stored but never sent.
        if (connected.get() && token != null) {
            val msg = JSONObject()
                .put("topic", TOPIC)
                .put("event", "access_token")
                .put("payload", JSONObject().put("access_token", token))
                .put("ref", nextRef())
            ws?.send(msg.toString())
        }
    }

    fun stop() {
        hbJob?.cancel()
        connected.set(false)
        runCatching { ws?.close(1000, null) }
        ws = null
    }

    private fun connect() {
        val req = Request.Builder().url(wsUrl).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Set before the join so that setToken below sees a live connection and actually
                // sends the token.
                connected.set(true)
                val payload = JSONObject().put(
                    "config",
                    JSONObject().put(
                        "postgres_changes",
                        JSONArray().put(
                            JSONObject()
                                .put("event", "INSERT")
                                .put("schema", "public")
                                .put("table", "messages")
                        )
                    )
                )
                val join = JSONObject()
                    .put("topic", TOPIC)
                    .put("event", "phx_join")
                    .put("payload", payload)
                    .put("ref", nextRef())
                // The join is sent first so the access_token message follows it on the same topic.
                webSocket.send(join.toString())
                // re-send latest token after join
                setToken(accessToken)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Malformed frames are dropped silently rather than reaching the listener.
                runCatching { handle(text) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connected.set(false)
                // A reconnect builds a new socket and a new listener; the old socket reference is
                // replaced.
                scheduleReconnect()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                connected.set(false)
                scheduleReconnect()
            }
        })
    }

    /**
     * The connected check skips reconnecting if a socket opened during the 5 s wait, and the
     * heartbeat check after stop().
     */
    private fun scheduleReconnect() {
        scope.launch(Dispatchers.IO) {
            delay(5_000)
            if (!connected.get() && hbJob?.isActive == true) connect()
        }
    }

    private fun handle(text: String) {
        val obj = JSONObject(text)
        // Join replies, heartbeat replies and other events are ignored here.
        if (obj.optString("event") != "postgres_changes") return
        val payload = obj.optJSONObject("payload") ?: return
        val changesArr = payload.optJSONArray("postgres_changes") ?: return
        // Entries are handled independently, so an array holding two INSERTs gives two onInsert
        // calls, and a bad entry skips only itself.
        for (i in 0 until changesArr.length()) {
            val ch = changesArr.optJSONObject(i) ?: continue
            if (ch.optString("event") != "INSERT") continue
            val record = ch.optJSONObject("record") ?: continue
            // The org.json record is re-serialized and re-parsed to reach the kotlinx decoder; if
            // decoding fails, that row is dropped.
            val m = runCatching {
                APP_JSON.decodeFromJsonElement(Msg.serializer(), APP_JSON.parseToJsonElement(record.toString()))
            }.getOrNull()
            if (m != null) onInsert(m)
        }
    }

    private fun send(topic: String, event: String, payload: JSONObject?, ref: String): Boolean {
        val msg = JSONObject()
            .put("topic", topic)
            .put("event", event)
            .put("payload", payload ?: JSONObject())
            .put("ref", ref)
        // Returns false when there is no socket or the send is refused; the heartbeat loop ignores
        // this result.
        return ws?.send(msg.toString()) == true
    }
}
