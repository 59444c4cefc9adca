/*
 * Models an outcome as either a Success singleton or an Error that wraps an exception.
 */
package chat.anti.objects

sealed interface InitResult {
    data object Success : InitResult

    @JvmInline
    value class Error(val cause: Exception) : InitResult
}
