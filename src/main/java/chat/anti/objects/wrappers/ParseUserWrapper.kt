/*
 * Immutable snapshot of a user's identity, session token and VIP status.
 */
package chat.anti.objects.wrappers

import java.util.Date

data class ParseUserWrapper(
    val id: String,
    val username: String,
    val email: String,
    val sessionToken: String,
    val isVip: Boolean,
    val vipExpDate: Date?,
)
