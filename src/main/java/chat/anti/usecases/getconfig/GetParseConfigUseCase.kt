/*
 * Reads antilandRatingRounds from the current Parse config and wraps it, using 1, 10, 30, 90 when
 * the value is missing or not a list.
 */
package chat.anti.usecases.getconfig

import chat.anti.objects.wrappers.ParseConfigWrapper
import com.parse.ParseConfig

class GetParseConfigUseCase : IGetParseConfigUseCase {

    override fun getRatingRounds() = ParseConfig.getCurrentConfig()
        .let {
            val ratingRounds = it["antilandRatingRounds"] as? List<*> ?: mutableListOf(1, 10, 30, 90)
            ParseConfigWrapper(ratingRounds)
        }
}
