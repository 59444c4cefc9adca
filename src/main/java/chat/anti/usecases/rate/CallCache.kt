/*
 * Per-dialogue snapshot of the last seen messages and whether the current user wrote all of them.
 */
package chat.anti.usecases.rate

import chat.anti.objects.Message

internal data class CallCache(val previousMessages: List<Message>,
                              val wasPreviousMessagesFromUserOnly: Boolean?)
