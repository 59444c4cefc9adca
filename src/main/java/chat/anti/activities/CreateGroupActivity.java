/*
 * Lets a user create a group chat by sending the form's settings to the Parse cloud function
 * "createGroupChat". The button handler shows progress, falls back to a default name when the
 * field is empty, and passes the name to requestGroupCreation. That method packs the name and
 * checkbox states into parameters. Its callback stores the returned chat room locally, opens it
 * and closes the screen, or shows an error. On every path the callback ends by hiding the progress
 * indicator.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import chat.anti.helpers.DBHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SDialogue;

import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateGroupActivity extends BaseDesignActivity implements UserCallback {
    private EditText groupNameField;
    private TextView ruleText;
    private CheckBox agreeCheckBox, privateCheckBox;
    private Button createButton;
    /**
     * Taken from Utils.getCurrentUser in onCreate and replaced whenever onUserLoaded delivers one;
     * the creation callback stores and opens the new chat only while this is non-null.
     */
    private ParseUser user;
    private CheckBox secretCheckBox;
    private TextView secretText;

    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("EditGroup_WillAppear");
    }

    /**
     * The checkboxes map to flags: "public" is the inverse of the private box, so with private
     * checked and secret unchecked the request carries public=false and secret=false.
     */
    private void requestGroupCreation(String groupName) {
        boolean isPrivate = privateCheckBox.isChecked();
        boolean isSecret = secretCheckBox.isChecked();

        Map<String, Object> params = new HashMap<>();
        params.put("name", groupName);
        params.put("description", "");
        params.put("public", !isPrivate);
        params.put("secret", isSecret);
        // The version code is sent as a string, not a number.
        params.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
        params.put("androidFlavor", Utils.getAppName());
        if (groupName == null) return;
        // The callback runs once the server answers; a non-null user and a null exception are both
        // required before the response is treated as a chat room.
        ParseCloud.callFunctionInBackground("createGroupChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                if (e == null && user != null) {
                    if (response instanceof ParseObject) {
                        ParseObject chatRoom = (ParseObject) response;
                        DBHelper dbHelper = DBHelper.getInstance(CreateGroupActivity.this);
                        List<ParseObject> dialogues = new ArrayList<>();
                        dialogues.add(chatRoom);
                        // The single room goes through the same saving path as other dialogue
                        // lists, under the current user's object id, and comes back as local
                        // SDialogue objects.
                        List<SDialogue> newDialogues = dbHelper.saveDialogues(dialogues, user.getObjectId(), false, true);
                        // Exactly one saved dialogue is expected; zero, several or null count as
                        // failure and only show the retry message.
                        if (newDialogues != null && newDialogues.size() == 1) {
                            Utils.openDialogue(newDialogues.get(0), CreateGroupActivity.this);
                            Utils.sendDialoguePopBroadcast(CreateGroupActivity.this);
                            // Finishing after opening the dialogue keeps this form from
                            // reappearing when the user navigates back.
                            finish();
                        } else {
                            Utils.showStatusMessage(CreateGroupActivity.this, getString(R.string.TRY_AGAIN), 2);
                        }
                    }
                } else if (e != null) {
                    // A server error whose message contains "prison" in any letter case gets its
                    // own notice; all other errors go to the shared Parse error handler.
                    if (e.getMessage().toLowerCase().contains("prison")) {
                        Utils.showStatusMessage(CreateGroupActivity.this, "You are in prison, you can't create group chats now", 3);
                    } else {
                        Utils.handleParseError(e, CreateGroupActivity.this);
                    }
                }
                // Also reached when the response is not a ParseObject, so the spinner is cleared
                // even though nothing opens.
                Utils.hideProgress(CreateGroupActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        groupNameField = findViewById(R.id.groupname);
        ruleText = findViewById(R.id.ruletext);
        agreeCheckBox = findViewById(R.id.agreeCheckbox);
        privateCheckBox = findViewById(R.id.isPrivateCheckbox);
        createButton = findViewById(R.id.createGroupButton);
        secretCheckBox = findViewById(R.id.secretCheckBox);
        secretText = findViewById(R.id.secretGroupText);
        user = Utils.getCurrentUser();

        Utils.setupScreen(this);

        // The agreement text is built as HTML so the rules title shows in a blue accent colour
        // after the plain agreement phrase.
        ruleText.setText(Html.fromHtml(getString(R.string.I_AGREE) + "<font color='#226cff'> " + getString(R.string.RULES_FOR_FOUNDERS) + "</font>"));
        ruleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rules page path includes the normalized locale, so each language gets its
                // own rules page.
                Utils.openWebView("https://groupchat.example/" + KUtilsKt.getNormalizedLocale() + "/grouprules", CreateGroupActivity.this);
            }
        });
        secretText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showAlert(getString(R.string.SECRET_GROUP), getString(R.string.SECRET_GROUP_INFO), CreateGroupActivity.this);
            }
        });
        groupNameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap on the field erases whatever was typed, not only the first one.
                groupNameField.setText("");
            }
        });
        // The create button is only usable once the founder rules are accepted
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    createButton.setEnabled(true);
                } else {
                    createButton.setEnabled(false);
                }
            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgress(CreateGroupActivity.this);

                // An empty field is replaced with the localized default group name, so a request
                // is never sent with a blank name.
                String groupName = groupNameField.getText().toString();
                if (groupName == null || groupName.isEmpty()) {
                    groupName = getString(R.string.MY_GROUP_CHAT_NAME);
                }
                requestGroupCreation(groupName);
            }
        });
        // Set last, after the listeners, so new groups are private by default and "public" is
        // false unless the user unchecks the box.
        privateCheckBox.setChecked(true);
    }
}
