package chat.anti.helpers;

import com.parse.ParseUser;

class Utils$34$1$1 implements Runnable {
    final Utils$34$1 parent;
    final ParseUser $user;

    Utils$34$1$1(Utils$34$1 parent, ParseUser $user) {
        this.parent = parent;
        this.$user = $user;
    }

    /**
     * Runs on the UI thread and hands the fetched user to the callback.
     */
    @Override
    public void run() {
        parent.parent.$callback.onProgress($user);
    }
}
