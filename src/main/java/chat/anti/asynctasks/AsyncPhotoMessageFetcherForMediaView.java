/*
 * Looks up one stored message by dialogue id and message id in the background, then passes it to
 * the callback's onProgress on the main thread.
 */
package chat.anti.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import chat.anti.helpers.DBHelper;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Message;

public class AsyncPhotoMessageFetcherForMediaView extends AsyncTask {

    private DBHelper dbHelper;
    private Message photo;
    private final String dialogueId, messageId;
    private CustomCallback callback;

    public AsyncPhotoMessageFetcherForMediaView(Context context, String dialId, String messId, CustomCallback callback) {
        this.dbHelper =  DBHelper.getInstance(context);
        this.dialogueId = dialId;
        this.messageId = messId;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // With either id null no lookup happens: onSuccess(null) is called from the background
        // thread, and onPostExecute still calls onProgress with a null photo, so the callback
        // receives both calls.
        if (messageId == null || dialogueId == null) {callback.onSuccess(null);}
        else { photo = dbHelper.getMessage(dialogueId, messageId); }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        callback.onProgress(photo);
    }
}
