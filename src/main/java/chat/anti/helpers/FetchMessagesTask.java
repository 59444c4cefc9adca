package chat.anti.helpers;

import android.app.Activity;

import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches a dialogue's new messages and removals from the server (cloud "getMessagesAndRemoves",
 * since the newest stored message unless a full refresh is asked for, skipping offset messages)
 * and hands them to Utils.startParserTask, which stores and shows them. Runs on the
 * calling thread; the progress banner shown by the starter is hidden at the end.
 */
public class FetchMessagesTask implements Runnable {

    private final DBHelper dbHelper;
    private final String dialogueId;
    private final Activity activity;
    private final String userId;
    private final boolean isDeletion;
    private final int offset;
    private final boolean forceRefresh;

    public FetchMessagesTask(DBHelper dbHelper, String dialogueId, Activity activity, String userId,
                             boolean isDeletion, int offset, boolean forceRefresh) {
        this.dbHelper = dbHelper;
        this.dialogueId = dialogueId;
        this.activity = activity;
        this.userId = userId;
        this.isDeletion = isDeletion;
        this.offset = offset;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void run() {
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", dialogueId);
        if (!forceRefresh) {
            Date laterThan = dbHelper.getLaterThanDate(dialogueId);
            if (laterThan != null) {
                params.put("laterThan", laterThan);
            }
        }
        if (offset > 0) {
            params.put("offset", offset);
        }
        params.put("v", String.valueOf(Utils.getAppVersionCode(activity)));
        params.put("androidFlavor", Utils.getAppName());
        try {
            Object result = ParseCloud.callFunction("getMessagesAndRemoves", params);
            if (result instanceof Map) {
                Map map = (Map) result;
                Utils.startParserTask((List) map.get("messages"), dialogueId, isDeletion, activity,
                        null, null, (List) map.get("deletes"));
            }
        } catch (final ParseException e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.handleParseError(e, activity);
                }
            });
        } finally {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.hideProgressDialog(activity);
                }
            });
        }
    }
}
