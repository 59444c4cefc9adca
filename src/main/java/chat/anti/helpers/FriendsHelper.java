/*
 * Wraps friend-related server calls made through Parse Cloud functions, each sending the other
 * user's id under the key "friend". Most methods show a progress indicator, run the call in the
 * background, report success to an optional CustomCallback with an empty string, pass errors to
 * Utils.handleParseError, and hide the indicator when done. cacheFriend, and the success path of
 * unfriend, keep the local DBHelper friend table in step with the server.
 */
package chat.anti.helpers;

import android.app.Activity;
import android.content.Context;

import chat.anti.interfaces.CustomCallback;

import com.antiland.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Map;

public class FriendsHelper {
	
	/**
	 * The callback fires only on success, so callers need not check for an error; failures are
	 * shown to the user through handleParseError.
	 */
	public static void acceptFriend(final Activity activity, String friend,
	                                final CustomCallback customCallback) {
		
		Utils.showProgress(activity);
		Map<String, String> params = new HashMap<>();
		params.put("friend", friend);
		ParseCloud.callFunctionInBackground("acceptFriendRequest", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object ob, ParseException e) {
				if (e == null) {
					if (customCallback != null) customCallback.onSuccess("");
				} else {
					Utils.handleParseError(e, activity);
				}
				Utils.hideProgress(activity);
			}
		});
	}
	
	public static void cancelFriendRequest(final Activity activity, String friend,
	                                       final CustomCallback customCallback) {
		
		Utils.showProgress(activity);
		final Map<String, String> params = new HashMap<>();
		params.put("friend", friend);
		ParseCloud.callFunctionInBackground("cancelFriendRequest", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object ob, ParseException e) {
				if (e == null) {
					if (customCallback != null) customCallback.onSuccess("");
				} else {
					Utils.handleParseError(e, activity);
				}
				Utils.hideProgress(activity);
			}
		});
	}
	
	/**
	 * Works without an activity; in that case no progress or error UI is shown, and only the
	 * callback reports the outcome.
	 */
	public static void checkFriend(String friend, final Activity activity,
	                               final CustomCallback customCallback) {
		if (activity != null) {
			Utils.showProgress(activity);
		}
		final Map<String, String> params = new HashMap<>();
		params.put("friend", friend);
		ParseCloud.callFunctionInBackground("checkFriend", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object ob, ParseException e) {
				if (e == null) {
					// Unlike the other calls, this passes the server result through and signals
					// failure with onFailure("").
					if (customCallback != null) customCallback.onSuccess(ob);
				} else {
					if (activity != null) {
						Utils.handleParseError(e, activity);
					}
					if (customCallback != null) {
						customCallback.onFailure("");
					}
				}
				if (activity != null) {
					Utils.hideProgress(activity);
				}
			}
		});
	}
	
	/**
	 * Stores the pair only when both the friend id and the signed-in user's id are known;
	 * otherwise nothing is written.
	 */
	public static void cacheFriend(String friendId, Context context) {
		DBHelper dbHelper = DBHelper.getInstance(context);
		ParseObject currentUser = Utils.getCurrentUser();
		String userId = null;
		if (currentUser != null) {
			userId = currentUser.getObjectId();
		}
		if (friendId != null && userId != null) {
			dbHelper.addFriend(friendId, userId);
		}
	}
	
	public static void hideFriendRequest(final Activity activity, String friend,
	                                     final CustomCallback customCallback) {
		
		Utils.showProgress(activity);
		final Map<String, String> params = new HashMap<>();
		params.put("friend", friend);
		ParseCloud.callFunctionInBackground("hideFriendRequest", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object ob, ParseException e) {
				if (e == null) {
					if (customCallback != null) customCallback.onSuccess("");
				} else {
					Utils.handleParseError(e, activity);
				}
				Utils.hideProgress(activity);
			}
		});
	}
	
	/**
	 * The server call starts from the confirm dialog's onProgress callback, so nothing is sent
	 * unless the dialog invokes it. On success, the friend is removed from the local database
	 * before the caller is told.
	 */
	public static void unfriend(final Activity activity, final String friend, final CustomCallback customCallback) {
		Utils.showConfirmDialog(activity.getString(R.string.UNFRIEND), null, true, activity, new CustomCallback() {
			@Override
			public void onProgress(Object ob) {
				Utils.showProgress(activity);
				final Map<String, String> params = new HashMap<>();
				params.put("friend", friend);
				ParseCloud.callFunctionInBackground("removeFriend", params, new FunctionCallback<Object>() {
					@Override
					public void done(Object ob, ParseException e) {
						if (e == null) {
							DBHelper.getInstance(activity).removeFriend(friend);
							if (customCallback != null) customCallback.onSuccess("");
						} else {
							Utils.handleParseError(e, activity);
						}
						Utils.hideProgress(activity);
					}
				});
			}
		});
	}
	
	public static void sendFriendRequest(String friend, final Activity activity,
	                                     final CustomCallback customCallback) {
		
		Utils.showProgress(activity);
		final Map<String, String> params = new HashMap<>();
		params.put("friend", friend);
		ParseCloud.callFunctionInBackground("sendFriendRequest", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object ob, ParseException e) {
				if (e != null) {
					// Errors whose message mentions "blocked", in any letter case, get a dedicated
					// dialog instead of the generic error handling.
					if (e.getMessage()
					     .toLowerCase()
					     .contains("blocked")) {
						String text = activity.getString(R.string.BLOCK_TEXT);
						Utils.showConfirmDialog(activity.getString(R.string.MESSAGE_NOT_SENT),
						                text, false, activity, null);
					} else {
						Utils.handleParseError(e, activity);
					}
				}
				if (customCallback != null) customCallback.onSuccess("");
				Utils.hideProgress(activity);
			}
		});
	}
	
}
