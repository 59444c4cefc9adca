/*
 * Sends a message's text, the locale code and the app version and flavor to the "translateMessage"
 * cloud function in the background, and the result goes to the given callback. translate makes the
 * same call with dontWriteHistory left false.
 */
package chat.anti.usecases

import android.content.Context
import chat.anti.helpers.Utils
import chat.anti.helpers.getLocaleCode
import com.parse.FunctionCallback
import com.parse.ParseCloud

object TranslateUseCase {

    @JvmStatic
    fun translate(context: Context, message: String, callback: FunctionCallback<Any?>, profileId: String) {
        return sendTranslation(context, message, callback, profileId)
    }

    @JvmStatic
    fun sendTranslation(
        context: Context,
        message: String,
        callback: FunctionCallback<Any?>,
        profileId: String,
        dontWriteHistory: Boolean = false
    ) {
        val localeCode = getLocaleCode()
        // The "persist" key carries dontWriteHistory as is, and "messageId" carries profileId.
        val params = hashMapOf<String, Any>(
            "text" to message,
            "lang" to localeCode,
            "persist" to dontWriteHistory,
            "messageId" to profileId,
            "v" to Utils.getAppVersionCode(context).toString(),
            "androidFlavor" to Utils.getAppName()
        )

        ParseCloud.callFunctionInBackground("translateMessage", params, callback)
    }
}
