/*
 * IllegalStateException subtype that only passes its message to the parent.
 */
package chat.anti.conversation.domain

class NotFoundException(message: String) : IllegalStateException(message)
