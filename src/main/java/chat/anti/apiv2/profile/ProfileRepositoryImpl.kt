/*
 * Requests two fixed A/B option keys from the v2 options endpoint through ProfileApi and returns
 * the outcome as a Result instead of throwing. The suspend method is the main path, and the
 * synchronous variant only wraps it in runBlocking.
 */
package chat.anti.apiv2.profile

import chat.anti.apiv2.profile.api.ProfileApi
import chat.anti.apiv2.profile.api.UserOptionResponse
import chat.anti.apiv2.profile.api.UserOptionsRequest
import kotlinx.coroutines.runBlocking

/**
 * Retrofit-backed profile repository talking to the v2 endpoints.
 */
class ProfileRepositoryImpl(
  private val profileApi: ProfileApi
) : ProfileRepository {

  override suspend fun getUserOptions(): Result<UserOptionResponse> {
    // Any exception from building the body, the network call or response conversion becomes
    // Result.failure, so callers inspect the Result rather than catch.
    return runCatching {
      val body = UserOptionsRequest(
          options = listOf(
              "ab.android.supermessages",
              "ab.android.send.ui"
          )
      )
      profileApi.getUserOptions(body).result
    }
  }

  /**
   * Blocks the calling thread until the suspend request finishes.
   */
  internal fun getUserOptionsSync(): Result<UserOptionResponse> = runBlocking { getUserOptions() }
}
