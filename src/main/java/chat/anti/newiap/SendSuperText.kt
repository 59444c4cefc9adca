/*
 * Data holder with one required token count and no other fields.
 */
package chat.anti.newiap

data class SendSuperText(
    val tokens: Int,
)
