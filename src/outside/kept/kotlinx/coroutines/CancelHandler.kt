/*
 * A cancellation callback interface; UserSupplied's b forwards the cause, which may be null, to
 * the lambda it wraps.
 */
package kotlinx.coroutines

internal interface CancelHandler : NotCompleted {
    fun b(cause: Throwable?)

    class UserSupplied(private val o: (Throwable?) -> Unit) : CancelHandler {
        override fun b(cause: Throwable?) {
            o(cause)
        }

        override fun toString(): String {
            return "CancelHandler.UserSupplied[" + a(o) + '@' + b(this) + ']'
        }
    }
}
