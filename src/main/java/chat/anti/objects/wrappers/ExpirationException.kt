/*
 * Base unchecked exception whose subtypes mark a value as expired.
 */
package chat.anti.objects.wrappers

open class ExpirationException(message: String): RuntimeException(message)
