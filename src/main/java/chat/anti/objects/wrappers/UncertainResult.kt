/*
 * Success-or-error result; both cases are inline value classes wrapping one field.
 */
package chat.anti.objects.wrappers

sealed interface UncertainResult<T> {
    companion object

    @JvmInline
    value class Success<T>(val result: T): UncertainResult<T>

    @JvmInline
    value class Error<T>(val cause: Throwable): UncertainResult<T>
}
