package chat.anti.apiv2

/**
 * A/B test the server assigns to the user: whether the new conversation screen is on.
 */
interface ServerAbTestRepository {
    fun isEnabled(): Boolean
}
