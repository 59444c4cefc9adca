/*
 * Pairs an IAP with an optional purchased flag and optional constraints.
 */
package chat.anti.newiap

data class Purchase(
    val purchased: Boolean?,
    val iap: IAP,
    val constraints: Constraints?
)
