/*
 * Contract for getting rating rounds wrapped in a ParseConfigWrapper.
 */
package chat.anti.usecases.getconfig

import chat.anti.objects.wrappers.ParseConfigWrapper

interface IGetParseConfigUseCase {
    fun getRatingRounds(): ParseConfigWrapper
}
