package chat.anti.apiv2.common

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the session token in the header the Parse server reads; without a token the request goes
 * out as it is.
 */
class SessionTokenInterceptor(private val tokenProvider: TokenProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenProvider.getToken() ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("X-Parse-Session-Token", token).build())
    }
}
