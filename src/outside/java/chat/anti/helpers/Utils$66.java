package chat.anti.helpers;

import android.app.Activity;

/**
 * Fetches remote data for $target. Utils$66$1 applies the status and hides progress.
 */
class Utils$66 implements Runnable {
    final String $target;
    final Activity $activity;

    Utils$66(String $target, Activity $activity) {
        this.$target = $target;
        this.$activity = $activity;
    }

    @Override
    public void run() {
        Utils.fetchRemoteData($target, $activity, false, new Utils$66$1(this));
    }
}
