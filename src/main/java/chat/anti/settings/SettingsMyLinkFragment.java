/*
 * Preference screen that shows the user's profile URL as the colored title of the "mylink"
 * preference, with a "send_link" entry that shares it. The preferences are inflated in onCreate,
 * and onCreatePreferences is left empty. The user comes from the cache or, when missing, from
 * Utils.loadCurrentUser with this fragment as the callback. Clicking "mylink" copies the URL, and
 * clicking "send_link" opens a share chooser that puts invite text before the URL.
 */
package chat.anti.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;

import com.antiland.R;
import com.parse.ParseUser;

public class SettingsMyLinkFragment extends PreferenceFragmentCompat implements UserCallback {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    private Preference linkPreference;
    private ParseUser user;
    private String link;

    /**
     * The URL is built from the user's object id and colored across its whole length. If the color
     * resource is missing, the exception is only logged, leaving link set but the title unchanged.
     */
    private void displayLink() {
        try {
            this.link = KUtilsKt.buildProfileUrl(user.getObjectId());
            SpannableString wordtoSpan = new SpannableString(link);
            wordtoSpan.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.link_color)), 0, wordtoSpan.length(), 0);

            this.linkPreference.setTitle(wordtoSpan);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String pref = preference.getKey();
        // Keys other than these two match no case; every click still goes on to the base class
        // below.
        switch (pref) {
            case "mylink":
                // link stays null until displayLink has run.
                KUtilsKt.copyToClipboard(getActivity(), link);
                break;
            case "send_link":
                String extraText = getString(R.string.INVITE_FRIENDS_TEXT3);
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, link);
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText + " " + this.link);
                Intent shareIntent = Intent.createChooser(sendIntent, "Share with");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shareIntent);
                break;
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Reached from Utils.loadCurrentUser when no cached user existed; it stores the user and fills
     * the title.
     */
    public void onUserLoaded(ParseUser user) {
        this.user = user;
        displayLink();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_mylink);
        // linkPreference has to be found before displayLink runs, because displayLink sets its
        // title.
        linkPreference = findPreference("mylink");

        user = Utils.getCurrentUser();
        if (user != null) {
            displayLink();
        } else {
            Utils.loadCurrentUser(this);
        }
    }
}
