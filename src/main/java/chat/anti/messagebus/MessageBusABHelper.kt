/*
 * Holds which push path is active, chosen once from RemoteConfigManager when the object is first
 * used. If there is no config, it falls back to PubNubActive. The predicates below only compare
 * that state with the four enum values.
 */
package chat.anti.messagebus

import android.util.Log
import chat.anti.RemoteConfigManager

/**
 * Helper class for separate pubnub and new message bus
 */
object MessageBusABHelper {

    enum class PushState {
        PubNubActive,
        MessageBusActive,
        PubNubWithStats,
        MessageBusWithStats
    }

    val defaultState = PushState.PubNubActive
    private var currentState: PushState

    init {
        val config = RemoteConfigManager.getInstance()
        // Set only here, since nothing in this object assigns it later.
        currentState = config?.messageBusState ?: defaultState
        config?.let {
            Log.d("ADHelper", it.messageBusState.toString())
        }
    }

    private fun hasStats() =
            currentState == PushState.PubNubWithStats || currentState == PushState.MessageBusWithStats
    @JvmStatic
    fun isMessageBusActive() =
            currentState == PushState.MessageBusActive || currentState == PushState.MessageBusWithStats
    /**
     * Compares only against PubNubActive, so with PubNubWithStats both this and isPubNubActive
     * return true.
     */
    @JvmStatic
    fun isNotPubNubActive() =
            currentState != MessageBusABHelper.PushState.PubNubActive
    @JvmStatic
    fun isPubNubActive() =
            currentState == PushState.PubNubActive || currentState == PushState.PubNubWithStats
    @JvmStatic
    fun isNotMessageBusActive() =
            currentState != PushState.MessageBusActive

    /**
     * Each read builds a new lambda, which reads currentState only when it is invoked.
     */
    @JvmStatic
    val statsCheck: () -> Boolean
        get() = { hasStats() }

    /**
     * Needs an exact, case-sensitive constant name: "MessageBusWithStats" maps to that value,
     * while "messagebusactive" falls back to PubNubActive.
     */
    fun parseState(string: String): PushState {
        return try {
           PushState.valueOf(string)
        } catch (e: Exception) {
            defaultState
        }
    }
}
