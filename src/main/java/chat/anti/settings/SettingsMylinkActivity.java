/*
 * Host activity for the private link settings. It puts a SettingsMyLinkFragment over its content
 * root, inflates its own menu and logs a Flurry event on each resume.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import chat.anti.activities.BaseDesignActivity;

import com.antiland.R;
import com.flurry.android.FlurryAgent;

public class SettingsMylinkActivity extends BaseDesignActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_mylink);

        Fragment fragment = new SettingsMyLinkFragment();
        // Replacing android.R.id.content places the fragment over the layout set just above.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings_mylink, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen logs the event again.
        FlurryAgent.logEvent("PrivateLink_DidLoad");
    }
}
