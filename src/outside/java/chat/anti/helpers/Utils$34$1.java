package chat.anti.helpers;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

class Utils$34$1 implements GetCallback<ParseUser> {
    final Utils$34 parent;

    Utils$34$1(Utils$34 parent) {
        this.parent = parent;
    }

    /**
     * User info is updated before the callback is posted. Success delivers the user through
     * onProgress, and failure calls onSuccess(""). Nothing is posted when the callback is null or
     * the activity is finishing.
     */
    @Override
    public void done(final ParseUser user, ParseException e) {

        if (e == null) {

            Utils.updateUserInfo(user, parent.$activity);

            if (parent.$callback != null) {
                if (!parent.$activity.isFinishing()) {
                    parent.$activity.runOnUiThread(new Utils$34$1$1(this, user));
                }
            }
        } else {
            if (parent.$callback != null) {
                if (!parent.$activity.isFinishing()) {
                    parent.$activity.runOnUiThread(new Utils$34$1$2(this));
                }
            }
        }
    }
}
