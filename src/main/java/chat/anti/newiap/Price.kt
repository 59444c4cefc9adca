/*
 * Cost expressed in karma and tokens; either amount may be null.
 */
package chat.anti.newiap

data class Price(
    val karma: Int?,
    val tokens: Int?
)
