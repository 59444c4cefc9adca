/*
 * Hosts SettingsStorageFragment in place of the window content, inflates the storage menu, logs a
 * "Storage_DidAppear" analytics event on every resume and finishes itself on back.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.view.Menu;

import chat.anti.activities.BaseDesignActivity;

import com.flurry.android.FlurryAgent;

public class SettingsStorageActivity extends BaseDesignActivity {
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.antiland.R.layout.activity_settings_storage);
        // The fragment replaces whatever sits in android.R.id.content, so it is what is shown
        // instead of the layout set just above.
        getSupportFragmentManager().beginTransaction().replace((android.R.id.content), new SettingsStorageFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.antiland.R.menu.menu_settings_storage, menu);
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("Storage_DidAppear");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends this activity after the default back handling.
        finish();
    }

}
