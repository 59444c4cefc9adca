/*
 * Keeps one websocket message-bus client per process. It watches network connectivity, opens a
 * socket when the network is up, and authenticates, resubscribes and pings once the socket reports
 * Open. Incoming JSON is parsed into typed responses that feed the subscription manager and, while
 * the bus is active, the message handler. After a close or failure it reconnects. The socket, its
 * jobs and the companion's instance and activityRef are shared state. forActivity must have stored
 * a live activity before channel messages are dispatched.
 */
package chat.anti.messagebus

import android.app.Activity
import android.content.Context
import android.util.Log
import chat.anti.activities.MainSliderActivity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.parse.ParseUser
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AntiMessageBus private constructor(
    context: Context,
    private val userId: String,
    private val scope: CoroutineScope
) {
    private val collectUrl = chat.anti.InitializeHelper.serverUrl("/collect", "https://ps.messaging.example/collect")
    private val socketUrl = chat.anti.InitializeHelper.serverUrl("/v2/", "wss://ps.messaging.example/v2/").replaceFirst("http", "ws")
    /**
     * Sent as the client query parameter on every socket connect.
     */
    private val clientId = "android/exampleapp/${formatVersion(21080029)}"

    private var socketClient: AntiSocketClient? = null
    private var socketListenerJob: Job? = null
    private var pingJob: Job? = null
    private var connectivityJob: Job? = null

    private val subscriptionRepository = InMemorySubscriptionRepositoryImpl()
    /**
     * Called by the manager with the channels to add and drop. It sends one Subscribe request over
     * the current socket, and sends nothing while socketClient is null.
     */
    private val subscriptionManager = MessageBusSubscriptionManager(subscriptionRepository) { subscribe, unsubscribe ->
        val request = MessageBusRequest(MessageType.Subscribe.value, Payload.SubscribePayload(subscribe, unsubscribe, false))
        socketClient?.sendMessage(gson.toJson(request))
    }

    private val gson = Gson()

    /**
     * Built on the first dispatch, so it takes the objectId of whichever Parse user is current at
     * that moment.
     */
    private val messageHandlerLazy = lazy { createMessageHandler() }

    private val connectivityObserver = AndroidConnectivityObserver(context)

    init {
        Log.d("MessageBus", "Message bus init")
        // Connectivity watching and the private-channel subscription only happen when this check
        // passes. Otherwise the bus never opens a socket.
        if (MessageBusABHelper.isNotPubNubActive()) {
            connectivityJob = scope.launch {
                // distinctUntilChanged drops repeated states, and debounce(500) acts only after a
                // state has held for 500 ms. A quick off/on flap therefore leads to one
                // initSocket, or to nothing.
                connectivityObserver.observeConnectivity()
                    .distinctUntilChanged()
                    .debounce(500)
                    .collect { isAvailable ->
                        if (isAvailable) {
                            Log.d("MessageBus", "Network available")
                            initSocket()
                        } else {
                            Log.d("MessageBus", "Network unavailable")
                            // Only the ping loop stops here. Reconnecting after the socket itself
                            // closes or fails is left to the listener's Close/Failure branch.
                            stopPing()
                        }
                    }
            }

            val parseUser = ParseUser.getCurrentUser()
            parseUser?.getString("pvtChannelId")?.let { subscribe(it) }
        }
    }

    // Turns a version code such as 21080029 into "21080.029".
    private fun formatVersion(version: Int): String {
        return String.format(Locale.UK, "%d.%03d", version / 1000, version % 1000)
    }

    private fun getMessageHandler(): MessageHandler {
        return messageHandlerLazy.value
    }

    private fun createMessageHandler(): MessageHandler {
        val objectId = ParseUser.getCurrentUser().objectId
        return MessageHandler(objectId)
    }

    private fun initSocket() {
        Log.d("MessageBus", "Init socket started")
        // Each call makes a new client and restarts the listener on that client's flow.
        socketClient = AntiSocketClient("$socketUrl?client=$clientId")
        socketClient?.connect()
        startSocketListener()
    }

    private suspend fun parseMessage(message: String) {
        try {
            // A fresh Gson with the custom deserializer is built for each message. A null result,
            // such as one for an unknown type, falls to the else branch.
            val result = GsonBuilder()
                .registerTypeAdapter(
                    MessageBusResponse::class.java,
                    MessageBusResponseDeserializer()
                )
                .create()
                .fromJson(message, MessageBusResponse::class.java)
            when (result) {
                is MessageBusResponse.AuthResult -> {}
                is MessageBusResponse.ChannelMessages -> {
                    result.messages.forEach { msg ->
                        MessageBusStatHelper.recordStatItem(
                            result.channelId,
                            msg,
                            StatItem.Transport.MessageBus
                        )
                        if (MessageBusABHelper.isMessageBusActive()) {
                            Log.e("MessageBus", "MB message processed: $msg")
                            // This needs forActivity to have stored an activity that is still
                            // alive. Otherwise !! throws, the catch below swallows it, and the
                            // rest of the batch and storeChannel are skipped.
                            getMessageHandler().dispatch(msg, activityRef!!.get()!!)
                        }
                    }
                    // The offset is stored once the whole batch is handled, even while the bus
                    // is inactive and nothing is dispatched.
                    subscriptionManager.storeChannel(result.channelId, result.offset)
                }
                is MessageBusResponse.AuthFailResultPayload -> {}
                is MessageBusResponse.SubscriptionResult -> {
                    Log.e("socketCheck-subRes", result.toString())
                    subscriptionManager.onSubscriptionResult(result)
                }
                is MessageBusResponse.Pong -> return
                else -> if (!MessageBusABHelper.isMessageBusActive()) return
            }
        } catch (e: Exception) {
            // Parse and dispatch errors are printed and dropped, so the listener keeps collecting
            // later events.
            e.printStackTrace()
        }
    }

    private fun startPing() {
        Log.e("socketCheck", "starting ping")
        // Auth goes out before anything else on a newly opened socket.
        val authReq = MessageBusRequest(MessageType.Auth.value, Payload.AuthPayload(userId))
        socketClient?.sendMessage(gson.toJson(authReq))

        scope.launch {
            // Resubscribing waits one second after the auth request is sent.
            delay(1000)
            subscriptionManager.resubscribe()
        }

        // The previous loop is cancelled so that only one ping loop runs per socket open.
        stopPing()
        // Pings every 10 seconds and, when enabled, sends the collected delivery stats along.
        pingJob = scope.launch {
            // The first ping goes out at once, and the next ones follow 10 s apart.
            val pingMsg = Gson().toJson(MessageBusRequest(MessageType.Ping.value, null))
            socketClient!!.sendMessage(pingMsg)
            while (true) {
                delay(10000)
                socketClient!!.sendMessage(pingMsg)
                if (MessageBusABHelper.statsCheck()) {
                    // Draining empties the collected stats, so each item is sent in at most one
                    // Delivery request.
                    val stats = MessageBusStatHelper.drainStatItems()
                    if (stats.isNotEmpty()) {
                        socketClient!!.sendMessage(
                            gson.toJson(
                                MessageBusRequest(
                                    MessageType.Delivery.value,
                                    Payload.DeliveryStatPayload(stats)
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    private fun startSocketListener() {
        // Cancelling the old collector means only the newest socket's events are handled.
        socketListenerJob?.cancel()
        socketListenerJob =
            scope.launch {
                socketClient?.flow?.collect { event ->
                    Log.d("MessageBus", event.toString())
                    when (event) {
                        is AntiSocketClient.WebSocketMessage.Open -> {
                            startPing()
                        }

                        is AntiSocketClient.WebSocketMessage.Message -> {
                            parseMessage(event.message)
                        }

                        is AntiSocketClient.WebSocketMessage.Close,
                        is AntiSocketClient.WebSocketMessage.Failure -> {
                            stopPing()
                            // The socket is reconnected only if the first connectivity value
                            // reports the network as available. If not, the connectivity collector
                            // in init calls initSocket when the network returns.
                            if (connectivityObserver.observeConnectivity().first()) {
                                delay(DelayCalculator.calculateDelay())
                                initSocket()
                            }
                        }
                    }
                }
            }
    }

    /**
     * This returns at once; the manager does the work in a coroutine on the bus scope.
     */
    fun unsubscribe(channelId: String) {
        scope.launch {
            subscriptionManager.unsubscribe(channelId)
        }
    }

    /**
     * This returns at once; the manager does the work in a coroutine on the bus scope.
     */
    fun subscribe(channelId: String) {
        scope.launch {
            subscriptionManager.subscribe(channelId)
        }
    }

    private fun stopPing() {
        pingJob?.cancel()
    }

    private class MessageBusResponseDeserializer : JsonDeserializer<MessageBusResponse> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): MessageBusResponse? {
            return try {
                val jsonObject = json.asJsonObject
                val messageType =
                    MessageType.fromValue(jsonObject["type"].asInt) ?: return null

                when (messageType) {
                    MessageType.Pong -> {
                        // Pong is read from the whole object, while the other types are read from
                        // the nested "payload" object.
                        Gson().fromJson(json, MessageBusResponse.Pong::class.java)
                    }

                    MessageType.ChannelMessages -> {
                        Gson().fromJson(
                            getPayload(jsonObject),
                            MessageBusResponse.ChannelMessages::class.java
                        )
                    }

                    MessageType.SubscriptionResult -> {
                        Gson().fromJson(
                            getPayload(jsonObject),
                            MessageBusResponse.SubscriptionResult::class.java
                        )
                    }

                    MessageType.AuthResult -> {
                        Gson().fromJson(getPayload(jsonObject), MessageBusResponse.AuthResult::class.java)
                    }

                    MessageType.AuthFailResult -> {
                        Gson().fromJson(
                            getPayload(jsonObject),
                            MessageBusResponse.AuthFailResultPayload::class.java
                        )
                    }

                    else -> {
                        null
                    }
                }
            } catch (e: Exception) {
                Log.e("MessageBus", e.message.toString())
                e.printStackTrace()
                null
            }
        }

        private fun getPayload(jsonObject: JsonObject): JsonObject {
            return jsonObject.getAsJsonObject("payload")
        }
    }

    companion object {
        private var activityRef: WeakReference<Activity>? = null

        @JvmStatic
        fun forActivity(activity: Activity): AntiMessageBus? {
            // Once a live MainSliderActivity is stored, later calls keep it. Any other stored
            // activity, or a cleared reference, is replaced by the caller's activity.
            if (activityRef?.get() is MainSliderActivity) {
                return instance
            } else {
                activityRef = WeakReference(activity)
                return instance
            }
        }

        private var instance: AntiMessageBus? = null

        @JvmStatic
        fun getOrCreate(
            context: Context,
            userId: String?,
            scope: CoroutineScope
        ): AntiMessageBus? {
            if (userId == null) {
                return null
            }
            // Only the first successful call builds the bus. Later calls get that same instance
            // and their context, userId and scope are ignored.
            if (instance == null) {
                instance = AntiMessageBus(context, userId, scope)
            }
            return instance
        }

        @JvmStatic
        fun shutdown() {
            // This stops pinging, cancels the connectivity and listener jobs and closes the
            // socket. Clearing the instance lets the next getOrCreate build a fresh bus, while
            // activityRef is kept.
            instance?.apply {
                stopPing()
                connectivityJob?.cancel()
                socketListenerJob?.cancel()
                socketClient?.close()
            }
            instance = null
        }
    }
}
