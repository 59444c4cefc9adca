package chat.anti.apiv2.common

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.IOException
import okhttp3.Interceptor
import retrofit2.HttpException

/**
 * A v2 call the server refused, read from its {"code":N,"error":"msg"} answer. statusCode is that
 * code (a Parse error code, not the HTTP status). It is an IOException so that OkHttp hands it on
 * from an interceptor to the Retrofit caller unchanged.
 */
sealed class ServerExceptionResponse(
    val statusCode: Int,
    val errorMessage: String
) : IOException(errorMessage) {

    class NotEnoughKarmaError(statusCode: Int, errorMessage: String) : ServerExceptionResponse(statusCode, errorMessage)

    class NotEnoughTokensError(statusCode: Int, errorMessage: String) : ServerExceptionResponse(statusCode, errorMessage)

    class AlreadyLovedMessageError(statusCode: Int, errorMessage: String) : ServerExceptionResponse(statusCode, errorMessage)

    class OtherError(statusCode: Int, errorMessage: String) : ServerExceptionResponse(statusCode, errorMessage)

    private class ErrorBody(
        @SerializedName("code") val code: Int?,
        @SerializedName("error") val error: String?
    )

    companion object {
        /**
         * The kind is told by the server's text, as the Parse cloud answers are told apart
         * elsewhere in the app. Returns null for a body that is not {"code":N,"error":"msg"}.
         */
        fun fromErrorBody(body: String?): ServerExceptionResponse? {
            val parsed = try {
                Gson().fromJson(body, ErrorBody::class.java)
            } catch (e: Exception) {
                null
            }
            val code = parsed?.code ?: return null
            val message = parsed.error ?: return null
            val text = message.lowercase()
            return when {
                "already loved" in text || "already liked" in text -> AlreadyLovedMessageError(code, message)
                "not enough karma" in text -> NotEnoughKarmaError(code, message)
                "not enough tokens" in text -> NotEnoughTokensError(code, message)
                else -> OtherError(code, message)
            }
        }
    }
}

/**
 * An HttpException whose body does not hold a server error keeps its HTTP status and message.
 */
fun fromHttpException(exception: HttpException): ServerExceptionResponse =
    ServerExceptionResponse.fromErrorBody(exception.response()?.errorBody()?.string())
        ?: ServerExceptionResponse.OtherError(exception.code(), exception.message())

/**
 * Turns a refused call into the matching ServerExceptionResponse, thrown to the caller. Other
 * answers pass unchanged, so Retrofit still raises HttpException for them.
 */
val networkErrorInterceptor = Interceptor { chain ->
    val response = chain.proceed(chain.request())
    if (response.isSuccessful) return@Interceptor response
    val error = ServerExceptionResponse.fromErrorBody(response.peekBody(Long.MAX_VALUE).string())
        ?: return@Interceptor response
    response.close()
    throw error
}
