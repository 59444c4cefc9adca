/*
 * Declares the Retrofit call that posts option keys and receives their states inside a
 * ResultResponse envelope.
 */
package chat.anti.apiv2.profile.api

import chat.anti.apiv2.common.ResultResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface ProfileApi {

  /**
   * The leading ./ keeps the path relative to the Retrofit base URL.
   */
  @POST("./functions/v2:profile.options.check")
  suspend fun getUserOptions(
      @Body body: UserOptionsRequest
  ): ResultResponse<UserOptionResponse>
}
