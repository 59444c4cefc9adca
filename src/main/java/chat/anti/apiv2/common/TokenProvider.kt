package chat.anti.apiv2.common

/**
 * Supplies the session token that authenticates v2 calls; null when nobody is logged in.
 */
interface TokenProvider {
    fun getToken(): String?
}
