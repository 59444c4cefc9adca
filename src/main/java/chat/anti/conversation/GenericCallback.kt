/*
 * A two-method result callback: onSuccess takes a nullable value and onError a nullable throwable.
 */
package chat.anti.conversation

interface GenericCallback<T> {
    fun onSuccess(result: T?)
    fun onError(e: Throwable?)
}
