/*
 * Runs the v2 profile calls through Retrofit and OkHttp against an in-process HTTP server. Every
 * test sets `status` and `body` before a call, and the handler answers each request with them. The
 * handler also records the path and session token of every request in `seen`. The repository under
 * test gets the same interceptors as a real client. The tests cover a successful options fetch, a
 * refusal whose body maps to a typed server error, and a non-JSON failure that stays an
 * `HttpException`.
 */
package chat.anti.apiv2

import chat.anti.apiv2.common.ServerExceptionResponse
import chat.anti.apiv2.common.SessionTokenInterceptor
import chat.anti.apiv2.common.TokenProvider
import chat.anti.apiv2.common.fromHttpException
import chat.anti.apiv2.common.networkErrorInterceptor
import chat.anti.apiv2.profile.ProfileRepositoryImpl
import chat.anti.apiv2.profile.api.ProfileApi
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The v2 calls against a local server that answers the way a Parse function does. Robolectric
 * runs it because coroutines look up android.os.Build when a call fails.
 */
@RunWith(RobolectricTestRunner::class)
class V2CallsTest {
    /**
     * These are read by the handler on every request. A test must set them before it makes its
     * call.
     */
    private var status = 200
    private var body = ""
    /**
     * Each entry is "path token=header". The token part reads "null" when the header is absent.
     */
    private val seen = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port. The Retrofit base URL reads the chosen port back
     * from `server.address`.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The context matches every path under `/parse/`, so one handler serves all the functions.
        createContext("/parse/") { exchange ->
            seen += exchange.requestURI.path + " token=" + exchange.requestHeaders.getFirst("X-Parse-Session-Token")
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length comes from the body's bytes, not its characters, so the response is
            // framed correctly.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private val profileRepository = ProfileRepositoryImpl(
        Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/parse/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(SessionTokenInterceptor(object : TokenProvider {
                        // This fixed token is what `seen` must show for each call that passes
                        // through the interceptor.
                        override fun getToken() = "r:tok"
                    }))
                    .addInterceptor(networkErrorInterceptor)
                    .build()
            )
            .build()
            .create(ProfileApi::class.java)
    )

    /**
     * Stopping with no delay frees the port before the next test creates its own server.
     */
    @After
    fun stop() = server.stop(0)

    @Test
    fun serverOptionsTurnTheirOwnFlagsOnOnceFetched() {
        // Two options arrive: `ab.android.send.ui` is on and `ab.android.supermessages` is off.
        body = "{\"result\":{\"ab.android.send.ui\":{\"option\":\"ab.android.send.ui\",\"state\":true,\"canChange\":false}," +
            "\"ab.android.supermessages\":{\"option\":\"ab.android.supermessages\",\"state\":false,\"canChange\":false}}}"
        val abTest = ServerAbTestRepositoryImpl(profileRepository)
        // The options are fetched in the background, so right after construction the flag is still
        // off.
        assertFalse(abTest.isEnabled())
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s, every 20 ms, until the fetch has turned the flag on.
        while (!abTest.isEnabled() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(abTest.isEnabled())
        assertFalse(abTest.isTokenMessagingEnabled())
        // The first request must be the options-check function, and it must carry the token.
        assertEquals("/parse/functions/v2:profile.options.check token=r:tok", seen.first())
    }

    @Test
    fun refusalArrivesAsTheMatchingServerError() {
        status = 400
        // Parse reports a function refusal as code 141 with a message. That message picks the
        // error type.
        body = "{\"code\":141,\"error\":\"not enough karma to love\"}"
        val error = runBlocking { profileRepository.getUserOptions() }.exceptionOrNull()
        assertTrue(error.toString(), error is ServerExceptionResponse.NotEnoughKarmaError)
        // `statusCode` comes from the body's `code` of 141, not from the HTTP status of 400.
        assertEquals(141, (error as ServerExceptionResponse).statusCode)
        assertEquals("not enough karma to love", error.errorMessage)
    }

    @Test
    fun answerWithoutServerErrorStaysHttpExceptionAndKeepsItsStatus() {
        status = 502
        // The body is not JSON, so no server error can be read from it.
        body = "<html>bad gateway</html>"
        val error = runBlocking { profileRepository.getUserOptions() }.exceptionOrNull()
        assertTrue(error.toString(), error is HttpException)
        val mapped = fromHttpException(error as HttpException)
        assertTrue(mapped is ServerExceptionResponse.OtherError)
        // `OtherError` keeps the HTTP status when no body code is available.
        assertEquals(502, mapped.statusCode)
    }
}
