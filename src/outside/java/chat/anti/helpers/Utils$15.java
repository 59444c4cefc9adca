package chat.anti.helpers;

import android.app.Activity;

import chat.anti.objects.SDialogue;

import com.parse.ParseCloud;

import java.util.HashMap;
import java.util.List;

/**
 * Opens the private chat with $friendId. The local store is checked first; the server is asked
 * only when no local dialogue exists.
 */
class Utils$15 implements Runnable {
    final DBHelper $dbHelper;
    final String $friendId;
    final Activity $activity;
    final String $userId;
    final boolean $breadcrumbs;
    final int $count;
    final boolean $showToast;

    Utils$15(DBHelper $dbHelper, String $friendId, Activity activity, String $userId, boolean $breadcrumbs, int $count, boolean $showToast) {
        this.$dbHelper = $dbHelper;
        this.$friendId = $friendId;
        this.$activity = activity;
        this.$userId = $userId;
        this.$breadcrumbs = $breadcrumbs;
        this.$count = $count;
        this.$showToast = $showToast;
    }

    @Override
    public void run() {
        List<SDialogue> dialogues;
        // With no current user, nothing runs.
        if (Utils.getCurrentUser() != null) {
            String currentUserId = Utils.getCurrentUser().getObjectId();
            dialogues = $dbHelper.getLatestDialogue(currentUserId, $friendId, false);
            // Try the reversed user order when the first lookup finds nothing.
            if (dialogues == null || dialogues.isEmpty()) {
                dialogues = $dbHelper.getLatestDialogue($friendId, currentUserId, false);
            }
            if (dialogues != null && !dialogues.isEmpty()) {
                final SDialogue dialogue = dialogues.get(0);
                Utils.hideProgress($activity);
                Utils.openDialogue(dialogue, $activity);
            } else {
                // A null $friendId with no local match ends here, and no server call is made.
                if ($friendId != null) {
                    final HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("friendId", $friendId);
                    params.put("androidFlavor", Utils.getFlavor());
                    // Utils$15$1 hides progress once this call completes.
                    ParseCloud.callFunctionInBackground("getPrivate", params, new Utils$15$1(this));
                }
            }
        }
    }
}
