/*
 * Fetches the current Parse user and returns it as an UncertainResult: a wrapped user on success,
 * or an Error holding the exception when the session token has expired or no user comes back.
 */
package chat.anti.usecases.getuser

import chat.anti.helpers.Utils
import chat.anti.objects.wrappers.ParseUserWrapper
import chat.anti.objects.wrappers.SessionTokenExpiredException
import chat.anti.objects.wrappers.UncertainResult
import chat.anti.objects.wrappers.toParseUserWrapper
import com.parse.ParseUser

class GetCurrentUserUseCase : IGetCurrentUserUseCase {

    override fun getCurrentUser(): UncertainResult<ParseUserWrapper> {
        return try {
            // A null user makes !! throw NullPointerException, which the catch below turns into an
            // Error; any other exception type still reaches the caller.
            val user: ParseUser = Utils.getCurrentUser()!!
            UncertainResult.Success(user.toParseUserWrapper())
        } catch (e: SessionTokenExpiredException) {
            UncertainResult.Error(e)
        } catch (e: NullPointerException) {
            UncertainResult.Error(e)
        }
    }
}
