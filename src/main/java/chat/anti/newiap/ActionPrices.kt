/*
 * Groups the price records of four paid actions into one value.
 */
package chat.anti.newiap

class ActionPrices(
    val setOwnedAvatar: SetOwnedAvatar,
    val setColor: SetColor,
    val getSP1MTrial: SuperPowerTrial,
    val sendSuperText: SendSuperText,
)
