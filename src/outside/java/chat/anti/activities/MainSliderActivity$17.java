package chat.anti.activities;

import chat.anti.helpers.Utils;

import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the returned friend records. onFriendFound is called once, for the first "friend" whose id
 * matches the current user. Errors and non-ArrayList results are ignored.
 */
class MainSliderActivity$17 implements FunctionCallback<Object> {

    MainSliderActivity activity;

    MainSliderActivity$17(MainSliderActivity mainSliderActivity) {
        activity = mainSliderActivity;
    }

    @Override
    public void done(Object result, ParseException e) {
        if (e == null && result != null && result instanceof ArrayList) {
            List myFriends = (List) result;
            for (Object obj : myFriends) {
                ParseObject friendRecord = (ParseObject) obj;
                ParseUser friend = friendRecord.getParseUser("friend");
                if (friend.getObjectId().equals(MainSliderActivity.getUser(activity).getObjectId())) {
                    Utils.onFriendFound(activity);
                    return;
                }
            }
        }
    }
}
