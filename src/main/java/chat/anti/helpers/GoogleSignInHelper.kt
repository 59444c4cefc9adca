/*
 * Configures Google sign-in for the given activity and exchanges a Google identity token with
 * Parse cloud functions for login or registration. buildClient is rebuilt on every startSignIn and
 * signOut call and requests an ID token for the web client id plus the email. startSignIn launches
 * the sign-in screen with request code 1111. An identity token is then passed to loginWithGoogle
 * or registerWithGoogle, and getSessionToken reads the session token from the response.
 */
package chat.anti.helpers

import android.app.Activity
import com.antiland.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException

class GoogleSignInHelper(private val activity: Activity) {
    private fun buildClient(): GoogleSignInClient {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        val googleSignInClient = GoogleSignIn.getClient(activity, gso)
        return googleSignInClient
    }
    /**
     * Reads response["auth"]["sessionToken"]. A wrong type or a missing "auth" map is caught and
     * returns an empty string. An auth map without the key returns null.
     */
    fun getSessionToken(responseObject: Any): String? {
        return try {
            ((responseObject as HashMap<*, *>)["auth"] as HashMap<*, *>?)!!["sessionToken"] as String?
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
    /**
     * Passes both the response and the error straight to the caller, who must handle failures.
     * Both calls send "android/antiland/" plus getDottedVersion() as the version.
     */
    fun loginWithGoogle(identityToken: String, callback: (responseObject: Any?, e: ParseException?) -> Unit) {
        ParseCloud.callFunctionInBackground("v2:profile.login.withGoogle", mapOf(
            "version" to "android/antiland/" + getDottedVersion(),
            "lang" to "en",
            "identityToken" to identityToken
        ), (FunctionCallback<Any> { responseObject, e -> callback(responseObject, e)}))
    }
    /**
     * The callback fires only when there is no error. A failure is shown to the user instead.
     */
    fun registerWithGoogle(identityToken: String, callback: (responseObject: Any) -> Unit) {
        ParseCloud.callFunctionInBackground("v2:profile.register.withGoogle", mapOf(
            "version" to "android/antiland/" + getDottedVersion(),
            "lang" to "en",
            "identityToken" to identityToken
        ), (FunctionCallback<Any> { responseObject, e ->
            if (e == null) {
                callback(responseObject!!)
            } else {
                Utils.handleParseError(e, activity)
            }
        }))
    }
    fun startSignIn() {
        // The sign-in result comes back to the activity tagged with request code 1111.
        activity.startActivityForResult(buildClient().signInIntent, 1111)
    }
    fun signOut() {
        buildClient().signOut()
    }

    companion object
}
