/*
 * Copies a Parse user into a ParseUserWrapper, filling missing optional fields with defaults.
 */
package chat.anti.objects.wrappers

import com.parse.ParseUser

fun ParseUser.toParseUserWrapper(): ParseUserWrapper {
    val id = this.objectId
    val username = this.username
    val email = this.email ?: ""

    // A null token throws an ExpirationException subtype, which Expiring.fetch treats as expiry.
    val sessionToken = this.sessionToken ?: throw SessionTokenExpiredException()

    // A failing read gives false, as the date read below gives null.
    val isVip = try {
        this.getBoolean("isVIP")
    } catch (e: Exception) {
        false
    }

    val vipExpDate = try {
        this.getDate("vipExpDate")
    } catch (e: Exception) {
        null
    }

    return ParseUserWrapper(id, username, email, sessionToken, isVip, vipExpDate)
}
