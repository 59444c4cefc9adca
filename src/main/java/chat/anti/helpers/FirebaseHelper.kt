/*
 * Links this device's Firebase push setup to the Parse backend and to messaging topics. The token
 * upload and removal paths first fetch the current messaging token, then pass it to a Parse cloud
 * function under the "token" key. Topic subscribe and unsubscribe calls only log whether they
 * succeeded. Each method starts asynchronous work and returns at once, so no caller learns the
 * outcome.
 */
package chat.anti.helpers

import android.util.Log
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException

class FirebaseHelper {
companion object {
	/**
	 * Uploads the Firebase messaging token under the "token" key; if the token lookup fails, nothing
	 * is sent and no error reaches the caller.
	 */
	fun uploadFcmToken() {
		FirebaseMessaging.getInstance()
			.token
			.addOnSuccessListener {
				sendTokenToServer(it)
			}
	}

	/**
	 * Mirrors the upload path but calls the unsubscribe function; if the token lookup fails, the
	 * server is never told to drop it.
	 */
	fun removeFcmToken() {
		FirebaseMessaging.getInstance()
			.token
			.addOnSuccessListener {
				deleteTokenFromServer(it)
			}
	}

	fun deleteInstanceId() {
		Log.d("push_logging", "FCM deleteInstanceId")
		// The delete runs on a new thread, and an exception raised there is printed rather than
		// passed back to the caller.
		Thread {
			try {
				FirebaseInstallations.getInstance().delete()
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
			.start()
	}

	// TOPICS

	fun subscribeToTopic(topic: String) {
		FirebaseMessaging.getInstance()
			.subscribeToTopic(topic)
			.addOnCompleteListener {
				Log.d("push_logging", "FCM topic [" + topic + "] subscribe success: " + it.isSuccessful)
			}
	}

	fun unsubscribeFromTopic(topic: String) {
		FirebaseMessaging.getInstance()
			.unsubscribeFromTopic(topic)
				.addOnCompleteListener {
					Log.d("push_logging", "FCM topic [" + topic + "] unsubscribe success: " + it.isSuccessful)
				}
	}

	// PRIVATE SERVERSIDE UTILS

	private fun sendTokenToServer(token: String?) {
		if (token != null) {
			Log.d("push_logging", "sending new token to server " + token)
			val params = HashMap<String, String>()
			params["token"] = token
			// The callback ignores both the result and the exception, so a failed cloud call
			// leaves no trace beyond the earlier log line.
			ParseCloud.callFunctionInBackground("v1:user.pushes.subscribeFCMToken", params,
					FunctionCallback<Any> { _: Any?, _: ParseException? ->
					})
		}
	}

	private fun deleteTokenFromServer(token: String?) {
		if (token != null) {
			Log.d("push_logging", "deleting token from server " + token)
			val params = HashMap<String, String>()
			params["token"] = token
			ParseCloud.callFunctionInBackground("v1:user.pushes.unsubscribeFCMToken", params,
					FunctionCallback<Any> { _: Any?, _: ParseException? ->
					})
		}
	}
}

}
