/*
 * Storage preference screen that reacts to three preference keys: it wipes the local database,
 * removes stored contact profiles for the current user, or asks for storage permission. The host
 * activity is captured in onCreate, and both data-removal actions use it from worker threads to
 * reach DBHelper and post messages.
 */
package chat.anti.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;

import com.antiland.R;
import com.parse.ParseObject;

public class SettingsStorageFragment extends PreferenceFragmentCompat {

    /**
     * Captured in onCreate, so it is the activity the fragment was first attached to.
     */
    private Activity hostActivity;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
    /**
     * Deletes the current user's stored profiles on a worker thread and then posts an OK message
     * to the UI thread; with no current user only the message is shown.
     */
    private void clearAntichatContacts() {
        new Thread(new Runnable() {
            public void run() {
                if(hostActivity!=null) {
                    ParseObject user = Utils.getCurrentUser();
                    if(user!=null){
                        DBHelper.getInstance(hostActivity).deleteProfilesFor(user.getObjectId());
                    }
                }
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.showStatusMessage(hostActivity, getString(R.string.OK), Toast.LENGTH_LONG);
                    }
                });
            }
        }).start();
    }
    /**
     * The wipe runs on a worker thread: it resets the database, broadcasts a finish request,
     * finishes the host and ends the process, while the OK message below is shown at once on the
     * calling thread without waiting for it.
     */
    private void clearAllData() {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        DBHelper.getInstance(getActivity()).resetDatabase();
                        final Intent intent = new Intent("chat.anti.FINISH_MSACTIVITY");
                        // Only on versions newer than TIRAMISU is the broadcast limited to a
                        // single package, so there it reaches only receivers in that package.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                            intent.setPackage("com.antiland");
                        }
                        hostActivity.getApplicationContext().sendBroadcast(intent);
                        hostActivity.finish();
                        // Restart the process so no cached state survives the wipe
                        System.exit(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
            Utils.showStatusMessage(hostActivity, getString(R.string.OK), Toast.LENGTH_LONG);
    }
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final String key = preference.getKey();
        // Keys not listed here are left to the superclass handler.
        switch (key) {
            case "clear_data":
                clearAllData();
                break;
            case "clear_antichat_contacts":
                clearAntichatContacts();
                break;
            case "request_permissions":
                Utils.requestStoragePermission(hostActivity);
                break;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_storage);
        hostActivity = getActivity();
    }
}
