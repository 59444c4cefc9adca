package chat.anti.apiv2.common

import com.parse.ParseUser

/**
 * Reads the token of the current Parse user on every call, so a new login is picked up.
 */
class TokenProviderImpl : TokenProvider {
    override fun getToken(): String? = ParseUser.getCurrentUser()?.sessionToken
}
