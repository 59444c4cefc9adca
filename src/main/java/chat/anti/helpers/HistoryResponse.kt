/*
 * Pairs the deletes and messages of a history response as untyped lists.
 */
package chat.anti.helpers

data class HistoryResponse(
    val deletes: List<Any>,
    val messages: List<Any>
)
