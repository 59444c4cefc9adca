/*
 * Host activity for the notification settings. It puts a SettingsNotificationsFragment over its
 * content root, inflates its menu and logs a Flurry event each time it resumes.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import chat.anti.activities.BaseDesignActivity;

import com.antiland.R;
import com.flurry.android.FlurryAgent;

public class SettingsNotificationsActivity extends BaseDesignActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notifications);

        Fragment fragment = new SettingsNotificationsFragment();
        // Replacing android.R.id.content places the fragment over the layout set just above.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings_notifications, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not once per creation.
        FlurryAgent.logEvent("Notifications_DidAppear");
    }
}
