/*
 * Data holder with one required karma amount and no other fields.
 */
package chat.anti.newiap

data class SetColor(val karma: Int)
