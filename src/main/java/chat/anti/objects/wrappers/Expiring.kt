/*
 * Re-runs the provider on each fetch, returning null on any error and firing the callback only on
 * expiry.
 */
package chat.anti.objects.wrappers

class Expiring<T>(
    private val objProvider: () -> UncertainResult<T>,
    private val onObjectExpired: () -> Unit,
) {
    fun fetch(): T? {
        return when (val result = objProvider()) {
            is UncertainResult.Success -> result.result
            is UncertainResult.Error -> {
                val cause = result.cause
                // Other failures yield null without the callback.
                if (cause is ExpirationException) {
                    onObjectExpired()
                }
                null
            }
        }
    }
}
