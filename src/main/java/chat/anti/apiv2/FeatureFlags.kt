package chat.anti.apiv2

/**
 * Features the server switches on per user.
 */
interface FeatureFlags {
    /** Super messages, paid with tokens ("ab.android.supermessages"). */
    fun isTokenMessagingEnabled(): Boolean
}
