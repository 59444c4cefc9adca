/*
 * Expiry error raised when a Parse user has no session token.
 */
package chat.anti.objects.wrappers

class SessionTokenExpiredException: ExpirationException("Session token was Null")
