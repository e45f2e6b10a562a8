package xyz.solleno.streampay.signaling

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import kotlinx.coroutines.CompletableDeferred
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Liquid Auth signaling: Socket.IO over a WebSocket, on the given OkHttpClient.
 *
 * Handlers run on the Socket.IO event thread. A payload that is not a JSON object (the provider
 * sends SDP as a raw string) reaches them as {"_value": payload}; no payload reaches them as null.
 */
class SignalClient(private val url: String, private val httpClient: OkHttpClient) {

    companion object {
        private const val TAG = "SignalClient"
    }

    private var socket: Socket? = null
    /**
     * Completes once per client: a second connect does not reset it, and a connect error after
     * success is ignored.
     */
    private val opened = CompletableDeferred<Unit>()

    fun connect(sessionId: String) {
        Log.d(TAG, "Connecting to $url for session $sessionId")
        val options = IO.Options().apply {
            callFactory = httpClient
            webSocketFactory = httpClient
            // WebSocket only, with no long polling, so the server must accept the upgrade straight
            // away.
            transports = arrayOf(WebSocket.NAME)
            // A dropped connection stays dropped.
            reconnection = false
        }
        socket = IO.socket(url, options).apply {
            on(Socket.EVENT_CONNECT) { opened.complete(Unit) }
            on(Socket.EVENT_CONNECT_ERROR) { args ->
                opened.completeExceptionally(IllegalStateException("Signaling connection failed: ${args.firstOrNull()}"))
            }
            connect()
        }
    }

    /**
     * Throws the connect error, or waits with no limit if the socket never answers.
     */
    suspend fun waitForOpen() = opened.await()

    /**
     * Needs connect first; the socket is null until then.
     */
    fun on(event: String, handler: (JSONObject?) -> Unit) {
        socket!!.on(event) { args -> handler(payload(args)) }
    }

    fun once(event: String, handler: (JSONObject?) -> Unit) {
        socket!!.once(event) { args -> handler(payload(args)) }
    }

    /**
     * Dropped without notice before connect or after close.
     */
    fun send(event: String, data: JSONObject) {
        socket?.emit(event, data)
    }

    fun send(event: String, data: String) {
        socket?.emit(event, data)
    }

    fun close() {
        // Listeners are removed first so no handler runs while the socket shuts down.
        socket?.off()
        socket?.close()
        socket = null
    }

    /**
     * Only the first argument is kept; JSON null and no argument both become null.
     */
    private fun payload(args: Array<out Any?>): JSONObject? = when (val value = args.firstOrNull()) {
        null, JSONObject.NULL -> null
        is JSONObject -> value
        else -> JSONObject().put("_value", value)
    }
}
