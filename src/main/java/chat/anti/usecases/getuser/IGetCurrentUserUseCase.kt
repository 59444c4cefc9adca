/*
 * Contract for getting the current user as a success-or-error UncertainResult instead of a thrown
 * exception.
 */
package chat.anti.usecases.getuser

import chat.anti.objects.wrappers.ParseUserWrapper
import chat.anti.objects.wrappers.UncertainResult

interface IGetCurrentUserUseCase {
    fun getCurrentUser(): UncertainResult<ParseUserWrapper>
}
