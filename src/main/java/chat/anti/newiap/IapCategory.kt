/*
 * Titled group of item strings, plus a separate array of top items.
 */
package chat.anti.newiap

data class IapCategory(
    val title: String,
    val items: Array<String>,
    val topItems: Array<String>
)
