package chat.anti.helpers;

import chat.anti.objects.SDialogue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

class Utils$15$1 implements FunctionCallback<Object> {
    final Utils$15 parent;

    Utils$15$1(Utils$15 parent) {
        this.parent = parent;
    }

    /**
     * On success the returned dialogue is saved locally and read back by id, so the dialogue that
     * is opened comes from the local store. On failure the error is logged and the fallback loader
     * runs.
     */
    @Override
    public void done(Object response, ParseException e) {
        if (e == null) {
            if (response instanceof ParseObject) {
                ParseObject dialogue = (ParseObject) response;
                List<ParseObject> dialogues = new ArrayList<>();
                dialogues.add(dialogue);
                String dialogueId = dialogue.getObjectId();
                // Save before reading back, because the next step queries the local store.
                parent.$dbHelper.saveDialoguesFromParse(dialogues, Utils.getCurrentUser().getObjectId(), false, false);
                List<SDialogue> dlgs = parent.$dbHelper.getDialoguesById(dialogueId, Utils.getCurrentUser().getObjectId());
                // An empty read-back opens nothing, but progress is still hidden below.
                if (dlgs != null && !dlgs.isEmpty()) {
                    Utils.openDialogue(dlgs.get(0), parent.$activity);
                }
            }
        } else {
            FirebaseCrashlytics.getInstance().log("Error calling getPrivate");
            FirebaseCrashlytics.getInstance().recordException(e);
            Utils.loadDialogueFallback(parent.$activity, parent.$userId, parent.$friendId, parent.$breadcrumbs, parent.$count, parent.$showToast);
        }
        // Runs after success and failure alike.
        Utils.hideProgress(parent.$activity);
    }
}
