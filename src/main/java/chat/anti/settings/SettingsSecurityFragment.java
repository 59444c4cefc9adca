/*
 * Shows the account's security and privacy preferences and writes the user's choices back to the
 * current Parse user, the local database or PrefsRepository. The user comes from
 * Utils.getCurrentUser, or, if that is null, from Utils.loadCurrentUser, which answers through
 * onUserLoaded. Three checkbox flags are copied into the savedX fields and shown in the boxes.
 * Clicking a box only changes the user object in memory and sets settingsChanged; onPause then
 * saves once if any flag differs from its saved copy. The minimum-karma dialog saves at once, the
 * photo choice goes to PrefsRepository, and chat removal goes through DBHelper.
 */
package chat.anti.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.NumberFormat;

public class SettingsSecurityFragment extends PreferenceFragmentCompat implements UserCallback {

    /**
     * Set by any of the three checkbox clicks and never cleared here, so after the first change
     * every onPause runs the flag comparison.
     */
    private boolean settingsChanged = false;
    /**
     * Values read from the user at load time and updated after each save; onPause compares against
     * these to decide whether to save.
     */
    private boolean savedDeleteFlag;
    private boolean savedGetRandoms;
    private boolean savedAcceptRandoms;

    /**
     * The current Parse user; null until Utils.getCurrentUser or the onUserLoaded callback
     * supplies it, and while null every preference click is ignored.
     */
    private ParseUser user;
    private DBHelper dbHelper;
    private FragmentActivity activity;
    /**
     * Looked up in onCreate by key; applyUserSettings and the click handlers expect them to be
     * non-null.
     */
    private CheckBoxPreference deleteAccountPref, randomChatsPref, autoAcceptRandomsPref;
    /**
     * Left empty because the preference hierarchy is loaded from the resource in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Copies the "delete", "getRandoms" and "acceptRandoms" booleans into both the checkboxes and
     * the saved copies, so right after loading nothing counts as changed; needs user and the three
     * preferences to be set first.
     */
    private void applyUserSettings() {
        savedDeleteFlag = user.getBoolean("delete");
        deleteAccountPref.setChecked(savedDeleteFlag);
        savedGetRandoms = user.getBoolean("getRandoms");
        randomChatsPref.setChecked(savedGetRandoms);
        savedAcceptRandoms = user.getBoolean("acceptRandoms");
        autoAcceptRandomsPref.setChecked(savedAcceptRandoms);
    }

    /**
     * Deletes the stored dialogues synchronously on the calling thread; the toast is shown only
     * while the fragment is attached, because getString needs an attached fragment.
     */
    private void resetChats(String userId) {
        dbHelper.deleteDialoguesForUser(userId);
        if(isAdded()) {
            Utils.showStatusMessage(activity, getString(R.string.CHATS_RESET), Toast.LENGTH_LONG);
        }
    }

    /**
     * Reads the user again from Utils so the rating and minKarma shown are the refreshed values,
     * and returns quietly if no user is logged in.
     */
    private void showMinKarmaDialog() {
        user = Utils.getCurrentUser();
        if(user==null) {
            return;
        }
        if(isAdded()) {
            AlertDialog alert = new AlertDialog.Builder(activity).create();
            alert.setIcon(R.mipmap.logo);
            alert.setTitle(R.string.WHO_CAN_PRIVATE_ME);
            LayoutInflater factory = activity.getLayoutInflater();
            final View view = factory.inflate(R.layout.min_karma_dialogue, (ViewGroup) activity.findViewById(R.id.min_karma_dialogue_root));
            final EditText minKarmaField = (EditText) view.findViewById(R.id.minKarmaField);
            TextView desc = (TextView) view.findViewById(R.id.minkarma_description);
            // The rating is formatted as whole currency units: getCurrencyInstance with no
            // fraction digits turns 1234 into a grouped string such as "$1,234" in a US locale,
            // which is then passed through Utils.cleanCurrencyString.
            int cash = user.getInt("rating");
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            nf.setMaximumFractionDigits(0);
            String cashString = nf.format(cash);
            cashString = Utils.cleanCurrencyString(cashString);
            // The description is HTML, so the ₭ amount after the resource text is shown underlined
            // through Html.fromHtml.
            String text = getString(R.string.MINKARMA_DESCRIPTION) + "<u> ₭" + cashString + "</u>";
            desc.setText(Html.fromHtml(text));
            minKarmaField.setText(user.getInt("minKarma")+"");
            alert.setView(view);

            alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(user!=null) {
                        if(minKarmaField==null) {
                            return;
                        }
                        int val;
                        try {
                            // Text that is empty or not a number becomes 0, which is then saved as
                            // the minimum.
                            val = Integer.parseInt(minKarmaField.getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            val = 0;
                        }
                        int cash = user.getInt("rating");
                        // The value is first capped at 1,000,000 and then checked against the
                        // rating: with rating 500, entering 800 shows the karma prompt, puts "500"
                        // back in the field and saves nothing; with rating 5,000,000, entering
                        // 2,000,000 is capped and 1,000,000 is saved.
                        if(val > 1000000)
                            val = 1000000;
                        // The minimum karma can't exceed the user's own rating
                        if (val > cash) {
                            Utils.showKarmaPrompt(activity, val, cash, "minkarma");
                            minKarmaField.setText(String.valueOf(cash));
                            return;
                        }
                        user.put("minKarma", val);
                        // On success the saved user is stored again as the current user; on
                        // failure the Parse error is handed to Utils.handleParseError.
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if(e==null)
                                    Utils.setCurrentUser(user,activity);
                                else
                                    Utils.handleParseError(e,activity);
                            }
                        });
                    }

                }
            });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            }
            );
            alert.show();
        }
    }
    /**
     * The two rows act as one radio choice: onlyAllowedPhotos true means only allowed senders, false means
     * everybody. OK stores the choice in PrefsRepository only, not on the user. The CLEAR_ALL
     * button deletes the stored allowed-photo list and leaves the flag unchanged.
     */
    private void showPhotoPermissionDialog() {
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setIcon(R.mipmap.logo);
        alert.setTitle(R.string.WHO_CAN_SEND_ME_PHOTOS);
        // The two rows act as one radio choice: onlyAllowedPhotos true means only allowed senders,
        // false means everybody.
        boolean onlyAllowedPhotos = PrefsRepository.getInstance().getOnlyAllowedPhotos();
        LayoutInflater factory = activity.getLayoutInflater();
        final View view = factory.inflate(R.layout.who_can_send_me_photos, (ViewGroup) activity.findViewById(R.id.who_can_send_me_photos_root));
        final CheckBox everybodyCb = (CheckBox) view.findViewById(R.id.everybody_cb);
        final CheckBox onlyAllowCb = (CheckBox) view.findViewById(R.id.only_allow_cb);
        RelativeLayout everybody = (RelativeLayout) view.findViewById(R.id.la_every);
        RelativeLayout allow = (RelativeLayout) view.findViewById(R.id.la_allow);
        if (onlyAllowedPhotos) {
            onlyAllowCb.setChecked(true);
            everybodyCb.setChecked(false);
        } else {
            everybodyCb.setChecked(true);
            onlyAllowCb.setChecked(false);
        }
        everybody.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                everybodyCb.setChecked(true);
                onlyAllowCb.setChecked(false);
            }
        });
        allow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                everybodyCb.setChecked(false);
                onlyAllowCb.setChecked(true);
            }
        });

        alert.setView(view);

        alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The choice is read from the "only allowed" box alone; the row listeners keep
                // exactly one box checked.
                boolean newOnlyAllowedPhotos = onlyAllowCb.isChecked();
                PrefsRepository.getInstance().setOnlyAllowedPhotos(newOnlyAllowedPhotos);
            }
        });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CLEAR_ALL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The deletion runs off the UI thread and the confirmation is posted back to it;
                // if user is null nothing is deleted and no message appears.
                new Thread(new Runnable() {
                    public void run() {
                        if(user!=null) {
                            dbHelper.deleteAllowedPhotosFor(user.getObjectId());
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Utils.showStatusMessage(activity, activity.getString(R.string.OK), Toast.LENGTH_LONG);
                                }
                            });
                        }

                    }
                }).start();


            }
        });

        alert.show();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final String key = preference.getKey();
        if(user!=null) {
            switch (key) {
                case "who_can_private":
                    // The user is refreshed before the dialog opens, and both the progress and the
                    // success callbacks open it.
                    Utils.refreshCurrentUser(activity, new CustomCallback() {
                        @Override
                        public void onSuccess(Object value) {
                            showMinKarmaDialog();
                        }

                        @Override
                        public void onProgress(Object value) {
                            showMinKarmaDialog();
                        }

                    });
                    break;
                case "allow_photos":
                    showPhotoPermissionDialog();
                    break;
                case "recover_chats":
                    resetChats(user.getObjectId());
                    break;
                case "archive_all_chats":
                    // Unlike recover_chats, the deletion runs on a worker thread; the pop
                    // broadcast is sent from that thread, while the dialogue update and the toast
                    // are posted to the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            dbHelper.deleteDialoguesForUser(user.getObjectId());
                            Utils.sendDialoguePopBroadcast(activity);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Utils.sendDialogueUpdate(activity);
                                    Utils.showStatusMessage(activity, getString(R.string.OK), Toast.LENGTH_LONG);
                                }
                            });
                        }
                    }).start();

                    break;
                case "delete_acc":
                    if (deleteAccountPref != null) {
                        // By the time this handler runs, the box already holds the state the click
                        // toggled it to, so that state is copied straight into the user object; it
                        // is saved later in onPause.
                        boolean deleteFlag = deleteAccountPref.isChecked();
                        user.put("delete", deleteFlag);
                        settingsChanged = true;
                    }
                    break;
                case "auto_accept_randoms":
                    boolean acceptRandoms = autoAcceptRandomsPref.isChecked();
                    user.put("acceptRandoms", acceptRandoms);
                    settingsChanged = true;
                    break;
                case "allow_random_chats":
                    boolean getRandoms = randomChatsPref.isChecked();
                    user.put("getRandoms", getRandoms);
                    settingsChanged = true;
                    break;
                case "unblock_users":
                    startActivity(new Intent(activity, BlockedUsersActivity.class));
                    break;
                case "logout":
                    Utils.confirmLogout(activity);
                    break;
            }
        }


        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        // Callback from Utils.loadCurrentUser, used when no current user existed in onCreate.
        this.user = user;
        applyUserSettings();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before findPreference can return the three boxes, and
        // those must be found before applyUserSettings uses them.
        addPreferencesFromResource(R.xml.settings_security);
        activity = getActivity();
        user = Utils.getCurrentUser();
        dbHelper = DBHelper.getInstance(activity);
        randomChatsPref = (CheckBoxPreference) findPreference("allow_random_chats");
        autoAcceptRandomsPref = (CheckBoxPreference) findPreference("auto_accept_randoms");
        deleteAccountPref = (CheckBoxPreference) findPreference("delete_acc");
        // With no cached user, the checkboxes keep their resource defaults until onUserLoaded
        // applies the real values.
        if(user!=null) {
            applyUserSettings();
        } else {
            Utils.loadCurrentUser(this);
        }

    }

    @Override
    public void onPause() {
        boolean deleteFlag;
        boolean getRandoms;
        boolean acceptRandoms;
        // Only save when one of the tracked flags really differs from the loaded values
        if(settingsChanged) {
            deleteFlag = user.getBoolean("delete");
            getRandoms = user.getBoolean("getRandoms");
            acceptRandoms = user.getBoolean("acceptRandoms");
            if (savedDeleteFlag!=deleteFlag || savedAcceptRandoms!=acceptRandoms || savedGetRandoms!=getRandoms) {
                // The saved copies are updated right away, before the background save finishes, so
                // a later pause with no further change does not save again.
                user.saveInBackground();
                savedDeleteFlag = deleteFlag;
                savedGetRandoms = getRandoms;
                savedAcceptRandoms = acceptRandoms;
            }
        }
        super.onPause();

    }
}
