/*
 * Both rules must allow; && skips the second when the first denies.
 */
@file:JvmName("DialogEnqueueRuleKt")

package chat.anti.conversation.domain

operator fun DialogEnqueueRule.plus(anotherRule: DialogEnqueueRule) = DialogEnqueueRule { type ->
    (this allows type) && (anotherRule allows type)
}
