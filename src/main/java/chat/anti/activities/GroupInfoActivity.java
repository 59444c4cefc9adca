/*
 * Shows a non-public group's name and its active users, and offers a leave button. onCreate reads
 * the dialogue id and name from the intent, wires the button to the leave confirmation, and asks
 * loadActiveUsers for the list. showMembers then puts that list into the ListView on the UI
 * thread.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import chat.anti.adapters.ProfilesAdapter;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.SProfile;

import com.antiland.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Info screen of a group chat that is not public (extras "dialogueId" and "chatname"): the group's
 * name, the users active in it, and leaving the group.
 */
public class GroupInfoActivity extends BaseDesignActivity {

    private String dialogueId;
    private String chatName;
    private ListView membersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);

        dialogueId = getIntent().getStringExtra("dialogueId");
        chatName = getIntent().getStringExtra("chatname");
        // Without a dialogue id neither the member list nor leaving can work, so the screen
        // closes, and the return stops the rest of setup.
        if (dialogueId == null) {
            finish();
            return;
        }
        // A missing name becomes an empty string, so the header and the leave confirmation both
        // get non-null text.
        if (chatName == null) {
            chatName = "";
        }

        ((TextView) findViewById(R.id.group_name)).setText(chatName);
        membersList = (ListView) findViewById(R.id.group_members);
        Button leaveButton = (Button) findViewById(R.id.group_leave);
        // Leaving from here closes this screen and returns to the main slider (Utils.leaveDialogue).
        leaveButton.setOnClickListener(v -> Utils.confirmExitGroup(chatName, dialogueId, GroupInfoActivity.this, null));

        KUtilsKt.loadActiveUsers(this, dialogueId, false, new CustomCallback() {
            @Override
            public void onProgress(Object list) {
                if (list instanceof List) {
                    // Results that are not a List are ignored, leaving the list empty.
                    showMembers((List) list);
                }
            }
        });
    }

    private void showMembers(List users) {
        // The list is copied, so adding the placeholder never changes the caller's list.
        final List displayed = new ArrayList(users);
        // With no active users, one placeholder profile carrying the "no users online" text is
        // shown instead.
        if (displayed.isEmpty()) {
            SProfile placeholder = new SProfile();
            placeholder.setDisplayName(getString(R.string.NO_USERS_ONLINE));
            displayed.add(placeholder);
        }
        // The callback may arrive off the main thread, so the adapter is set through
        // runOnUiThread.
        runOnUiThread(() -> membersList.setAdapter(new ProfilesAdapter(GroupInfoActivity.this, displayed)));
    }
}
