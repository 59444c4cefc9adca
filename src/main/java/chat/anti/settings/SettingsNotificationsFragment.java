/*
 * Notification settings screen with a spam-filter checkbox and a picker for which group chats send
 * push notifications. onCreate inflates the preferences and sets the checkbox from
 * PrefsRepository, and each click on the checkbox writes its state back. Clicking "group_select"
 * loads the user's dialogues from DBHelper on a new thread and ticks those whose id is already a
 * subscribed push channel. It then drops action rows, rows with empty ids and rows whose
 * getPrivate or getPublic value is 1, and passes the rest to showDialogueDialog. That method
 * builds the checklist dialog on the UI thread. OK writes every row's choice as a channel and
 * topic subscription, and Cancel writes nothing.
 */
package chat.anti.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import chat.anti.adapters.DialogueCheckAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.FirebaseHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class SettingsNotificationsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {


    }

    private DBHelper dbHelper;
    private ParseUser user;
    /**
     * Captured in onCreate. The background query and the dialog both use it for strings, inflation
     * and posting to the UI thread, so it must be set before "group_select" is clicked.
     */
    private FragmentActivity activity;

    /**
     * Safe to call from the background thread, because all dialog work is posted to the activity's
     * UI thread. The adapter shows each dialogue with the selected flag its caller set, so the
     * list opens with current subscriptions ticked.
     */
    public void showDialogueDialog(final List<SDialogue> dialogues) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsNotificationsFragment.this.activity).create();
                alertDialog.setIcon(R.mipmap.logo);
                alertDialog.setTitle(SettingsNotificationsFragment.this.getString(R.string.GROUP_CHATS));
                LayoutInflater inflater = SettingsNotificationsFragment.this.activity.getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.dialogue_list,
                        (ViewGroup) SettingsNotificationsFragment.this.activity.findViewById(R.id.dialogue_list_root));

                ListView listView = (ListView) dialogLayout.findViewById(R.id.list);

                TextView selectAll = (TextView) dialogLayout.findViewById(R.id.select_all);
                TextView selectNone = (TextView) dialogLayout.findViewById(R.id.select_none);

                final DialogueCheckAdapter adapter = new DialogueCheckAdapter(dialogues, activity);
                listView.setAdapter(adapter);

                alertDialog.setView(dialogLayout);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // A tap flips one row; select all and select none set every row at once.
                        // Nothing is stored until OK is pressed.
                        adapter.toggleSelection(i);
                    }
                });

                selectAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.selectAll();
                    }
                });

                selectNone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.clearSelection();
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, SettingsNotificationsFragment.this.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // For each chat, a ticked row (isEdited, as the list was opened with the
                        // subscribed chats ticked) adds the channel and subscribes, and an unticked
                        // one removes it and unsubscribes. Chats without a user id are skipped.
                        // Every listed chat is written, not only the changed ones.
                        List<SDialogue> dialogueList = adapter.getDialogues();

                        for (SDialogue s : dialogueList) {
                            boolean isEdited = s.isSelected();
                            String userId = s.getDialogueId();
                            if (userId == null) continue;
                            if (!isEdited) {
                                PrefsRepository.getInstance().removeChannel(userId);
                                FirebaseHelper.Companion.unsubscribeFromTopic(userId);
                            } else {
                                PrefsRepository.getInstance().addChannel(userId);
                                FirebaseHelper.Companion.subscribeToTopic(userId);
                            }
                        }
                    }
                });

                // Cancel closes the dialog without touching PrefsRepository or Firebase, so
                // subscriptions stay as they were.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, SettingsNotificationsFragment.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();

            }
        });
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        String pref = preference.getKey();

        switch(pref) {
            case "enable_notificataion_spam_filter":
                // Written on every click; onCreate reads the initial state through
                // getEnableNotificationSpamFilter.
                CheckBoxPreference enableFilterBox = (CheckBoxPreference) findPreference("enable_notificataion_spam_filter");
                boolean enableFilterBool = enableFilterBox.isChecked();

                PrefsRepository.getInstance().setEnableNotificationSpamFilter(enableFilterBool);
                break;
            case "group_select":

                // The database read runs off the UI thread, and the dialog is posted back by
                // showDialogueDialog. With no cached user the thread does nothing, and no dialog
                // appears.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (user != null) {
                            List<SDialogue> dialogues = dbHelper.getDialogues(user.getObjectId(), false, false);
                            List<SDialogue> sFinalMessages = new ArrayList<>();

                            // Ids already subscribed; they pre-tick matching rows so the dialog
                            // opens showing the current state.
                            List<String> selectedChats = PrefsRepository.getInstance().getSubscribedPushChannels();

                            for (SDialogue s : dialogues) {
                                boolean isFindMore = false;
                                boolean isStartChat = false;
                                boolean userIdIsEmpty = false;
                                boolean botMessage = false;

                                int dialogueScore = s.getPrivate();
                                int dialogueRank = s.getPublic();
                                String dialogueUserId = s.getDialogueId();
                                // A null id becomes an empty string so the comparisons below
                                // cannot fail, and the empty check then drops the row.
                                if (dialogueUserId == null) {
                                    dialogueUserId = "";
                                }

                                // Rows whose id equals the localized FIND_MORE_CHATS or
                                // START_A_CHAT text are action entries, not chats, and are left
                                // out.
                                if (dialogueUserId.equals(SettingsNotificationsFragment.this.activity.getString(R.string.FIND_MORE_CHATS))) {
                                    isFindMore = true;
                                }

                                if (dialogueUserId.equals(SettingsNotificationsFragment.this.activity.getString(R.string.START_A_CHAT))) {
                                    isStartChat = true;
                                }

                                if (dialogueUserId.isEmpty()) {
                                    userIdIsEmpty = true;
                                }

                                // A getPrivate value of 1 excludes the row, as a getPublic value
                                // of 1 does further down.
                                if (dialogueScore == 1) {
                                    botMessage = true;
                                }

                                int initialInt = 0;
                                if (dialogueRank == 1) {
                                    initialInt = 1;
                                }

                                // finalInt only carries the getPublic check. For example, a row
                                // with id "abc", getPrivate 0, getPublic 0 and "abc" among the
                                // subscribed ids leaves all four flags false and finalInt 0, so it
                                // is kept and shown ticked.
                                int finalInt = initialInt;
                                boolean isSelected = selectedChats.contains(dialogueUserId);

                                // The selected flag is set on every dialogue, including the rows
                                // that the filter below leaves out.
                                s.setSelected(isSelected);

                                if (!isFindMore &&
                                        !isStartChat &&
                                        !userIdIsEmpty &&
                                        !botMessage && finalInt == 0) {
                                    sFinalMessages.add(s);
                                }
                            }

                            // Called even when the filtered list is empty, in which case the
                            // dialog opens with no rows.
                            showDialogueDialog(sFinalMessages);
                        }
                    }
                }).start();
                break;
        }

        // Both handled keys, like any other key, still pass to the base class.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_notifications);

        activity = getActivity();
        // If no user is cached here, "group_select" does nothing, because this fragment never
        // loads the user later.
        user = Utils.getCurrentUser();

        // Kept for the background query run by "group_select".
        dbHelper = DBHelper.getInstance(activity);

        boolean filterEnabled = PrefsRepository.getInstance().getEnableNotificationSpamFilter();

        CheckBoxPreference enableFilterBox = (CheckBoxPreference) findPreference("enable_notificataion_spam_filter");
        // Set from storage on every creation, so the box shows the saved state.
        enableFilterBox.setChecked(filterEnabled);
    }
}
