package chat.anti.newiap

/**
 * String constants naming the two currency kinds, karma and tokens.
 */
object IAPCurrency {
    const val KARMA = "karma"
    const val TOKENS = "tokens"
}
