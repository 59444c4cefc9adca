/*
 * Wraps an OkHttp WebSocket and turns its listener callbacks into WebSocketMessage values on a
 * buffered channel, which is exposed as flow. connect creates the socket, while sendMessage and
 * close act on the most recently created socket. Listener events arrive on OkHttp's threads.
 * Because the flow is backed by a channel, each event reaches only one collector.
 */
package chat.anti.messagebus

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class AntiSocketClient(private val socketUrl: String) {
    private var webSocket: WebSocket? = null
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS) // Set connection timeout to 10 seconds
        .readTimeout(10, TimeUnit.SECONDS) // Set read timeout to 10 seconds
        .retryOnConnectionFailure(false) // Disable retries when connection fails
        .build()
    /**
     * With BUFFERED capacity and trySend, a full buffer makes trySend fail and the event is
     * dropped instead of blocking the OkHttp thread.
     */
    private val channel = Channel<WebSocketMessage>(Channel.BUFFERED)
    val flow: Flow<WebSocketMessage> = channel.receiveAsFlow()

    sealed interface WebSocketMessage {
        data class Open(val response: Response) : WebSocketMessage
        data class Close(val reason: String, val code: Int) : WebSocketMessage
        data class Failure(val error: Throwable, val response: Response?) : WebSocketMessage
        data class Message(val message: String) : WebSocketMessage
    }

    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.e("socketCheck", "onOpen() - id: " + webSocket)
            channel.trySend(WebSocketMessage.Open(response))
        }

        // Reports the peer's close request, then answers with normal closure code 1000; onClosed
        // may later send a second Close for the same socket.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.e("socketCheck", "onClosing() - code: " + code + ", reason: " + reason + ", id: " + webSocket);
            channel.trySend(WebSocketMessage.Close(reason, code))
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.e("socketCheck", "onClosed()");
            channel.trySend(WebSocketMessage.Close(reason, code))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.e("socketCheck", "onFailure() id - $webSocket")
            // Cancels the socket to release it. The Crashlytics log and exception are recorded
            // only when the throwable has a message.
            webSocket.cancel()
            t.message?.let {
                Log.e("socketCheck", it)
                FirebaseCrashlytics.getInstance().log(it)
                FirebaseCrashlytics.getInstance().recordException(t)
            }
            channel.trySend(WebSocketMessage.Failure(t, response))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.e("socketCheck-om", text)
            channel.trySend(WebSocketMessage.Message(text))
        }
    }

    private fun initWebSocket(){
        Log.e("socketCheck", "initWebSocket() socketurl = " + socketUrl);
        val request = Request.Builder().url(socketUrl).build()
        // Every socket created here shares the one listener, so all their events feed the same
        // channel.
        webSocket = client.newWebSocket(request, webSocketListener)
    }

    fun connect(){
        Log.e("socketCheck", "connect()")
        initWebSocket()
    }

    fun sendMessage(message: String){
        Log.e("socketCheck", "sendMessage($message)")
        // Does nothing before connect; the logged result is false when the socket will not queue
        // the message.
        webSocket?.let {
            Log.e("socketCheck", it.send(message).toString())
        }
    }

    fun close() {
        // Requests a normal close with code 1000, and the Close event arrives later through the
        // listener. Nothing happens before connect.
        webSocket?.close(1000, null)
    }
}
