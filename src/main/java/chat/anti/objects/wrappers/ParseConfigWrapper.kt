package chat.anti.objects.wrappers

/**
 * Values read from the Parse config. ratingRounds holds the chat minutes that start each rating
 * round, in order.
 */
class ParseConfigWrapper(rounds: List<*>) {
    val ratingRounds: List<Int> = rounds.mapNotNull { (it as? Number)?.toInt() }
}
