/*
 * Background task that trims the stored messages for the given key through
 * DBHelper.deleteOldMessages with a fixed limit of 400, returning nothing to its caller.
 */
package chat.anti.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import chat.anti.helpers.DBHelper;

public class AsyncDBSizeManager extends AsyncTask {

    private DBHelper dbHelper;
    private String key;
    private int limit;

    public AsyncDBSizeManager(Context context, String key) {
        this.dbHelper = DBHelper.getInstance(context);
        this.limit = 400;
        this.key = key;
    }

    @Override
    protected Object doInBackground(Object... params) {
        dbHelper.deleteOldMessages(key, limit);
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }
}
