package chat.anti.helpers;

import android.app.Activity;
import android.content.DialogInterface;

import chat.anti.fragments.MainFragment;

import com.parse.ParseCloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Confirm handler for leaving group chat $chatId. Utils$24$1 handles the server's reply.
 */
class Utils$24 implements DialogInterface.OnClickListener {
    final Activity $activity;
    final String $chatId;
    final MainFragment $fragment;

    Utils$24(Activity $activity, String $chatId, MainFragment $fragment) {
        this.$activity = $activity;
        this.$chatId = $chatId;
        this.$fragment = $fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.showProgress($activity);

        // Without a chat id, no request is sent.
        if ($chatId == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("chat", $chatId);
        // The app version is sent as a string, like the other parameters.
        params.put("v", String.valueOf(Utils.getAppVersion($activity)));
        params.put("androidFlavor", Utils.getFlavor());

        ParseCloud.callFunctionInBackground("exitGroupChat", params, new Utils$24$1(this));
    }
}
