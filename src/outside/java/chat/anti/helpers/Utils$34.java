package chat.anti.helpers;

import android.app.Activity;

import chat.anti.interfaces.CustomCallback;

/**
 * Refreshes the current user from the server. Utils$34$1 handles the result.
 */
class Utils$34 implements Runnable {
    final Activity $activity;
    final CustomCallback $callback;

    Utils$34(Activity $activity, CustomCallback $callback) {
        this.$activity = $activity;
        this.$callback = $callback;
    }

    @Override
    public void run() {
        Utils.getCurrentUser()
                .fetchInBackground(new Utils$34$1(this));
    }
}
