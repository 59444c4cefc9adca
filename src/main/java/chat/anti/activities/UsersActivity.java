/*
 * Shows the users active in one chat as a list, lets the viewer act on a tapped user, and shares
 * an invite to the chat. onCreate reads the chat's ids and flags from the intent extras and starts
 * a load. loadUsers fetches through KUtilsKt.loadActiveUsers and hands any List result to
 * displayUsers, which rebuilds the adapter on the UI thread. When an action from the user options
 * menu succeeds, the stored online data for the chat is dropped and the list is loaded again.
 */
package chat.anti.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import chat.anti.adapters.ProfilesAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SProfile;

import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class UsersActivity extends BaseDesignActivity implements UserCallback
{

    private List users;
    private List pendingUsers;
    private List loadedUsers;

    private DBHelper dbHelper;

    /**
     * Filled from intent extras in onCreate, so each is null when its extra is missing; dialogueId
     * keys the user load, the invite link and both tap actions, while searchText only defaults to
     * empty in ensureLists.
     */
    private String dialogueId, founderId, searchText, chatName;

    private ArrayList cachedItems;

    private ParseUser currentUser;

    protected ListView usersList;
    protected RelativeLayout inviteButton;
    /**
     * Holds 1 when the "private" extra is true and 0 otherwise; it reaches the gift confirmation
     * as the boolean privateMode == 1.
     */
    private int privateMode;
    /**
     * When true, tapping a row opens a gift confirmation for that user instead of the user options
     * menu.
     */
    private boolean gift;

    /**
     * Creates any list field that is still null and sets empty search text, so later code does not
     * meet null; loadUsers calls it before every load.
     */
    private void ensureLists()
    {
        if (cachedItems == null) cachedItems = new ArrayList();
        if (searchText == null) searchText = "";
        if (users == null) users = new ArrayList();
        if (pendingUsers == null) pendingUsers = new ArrayList();
        if (loadedUsers == null) loadedUsers = new ArrayList();
    }

    /**
     * The shared text is two localized phrases around the quoted chat name, then a fixed prefix
     * joined to dialogueId, then the group link built from the same dialogueId.
     */
    private void shareInvite()
    {
        String link = KUtilsKt.buildGroupUrl(dialogueId);
        Utils.shareText(link, getString(R.string.INVITE_FRIENDS_TEXT1) + " \"" + chatName + "\" " + getString(R.string.INVITE_FRIENDS_TEXT2) + ": " + "Go gr" + dialogueId + " " + link, UsersActivity.this);
    }


    /**
     * The progress indicator is hidden as soon as the callback fires; if the result is not a List,
     * nothing else happens and the adapter already on screen stays.
     */
    private void loadUsers()
    {
        ensureLists();
        Utils.showProgress(this);

        KUtilsKt.loadActiveUsers(this, dialogueId, false, new CustomCallback()
        {
            @Override
            public void onProgress(Object list)
            {
                Utils.hideProgress(UsersActivity.this);
                if(list instanceof List)
                {
                    displayUsers((List) list);
                }
            }
        });

    }

    private void refreshUsers()
    {
        loadUsers();
    }

    /**
     * Works on a copy, so the placeholder row never enters the caller's list; an empty result
     * becomes one profile whose display name is the no-users message. The adapter swap is posted
     * to the UI thread, so the list view is only touched there, whatever thread the load callback
     * runs on.
     */
    private void displayUsers(List users)
    {

        final List displayed = new ArrayList();
        displayed.addAll(users);

        //add fake profile for empty list
        if (displayed.isEmpty())
        {
            SProfile fakeProfile = new SProfile();
            fakeProfile.setDisplayName(getString(R.string.NO_USERS_ONLINE));
            displayed.add(fakeProfile);
        }

        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Utils.hideProgress(UsersActivity.this);
                ProfilesAdapter adapter = new ProfilesAdapter(UsersActivity.this, displayed);
                usersList.setAdapter(adapter);
            }
        });
    }

    /**
     * UserCallback entry point: stores the user that the click handler needs for its self-check,
     * then reloads the list.
     */
    @Override
    public void onUserLoaded(ParseUser user)
    {
        currentUser = user;
        refreshUsers();
    }

    /**
     * Only a RESULT_OK result for request code 503 closes this screen, through onBackPressed;
     * every other result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 503)
            {
                onBackPressed();
            }
        }
    }

    /**
     * Leaves with the enter-from-left and exit-to-right slide animations.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        UsersActivity.this.finish();
        UsersActivity.this.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        usersList = (ListView) findViewById(R.id.list);
        inviteButton = (RelativeLayout) findViewById(R.id.invite_friends_button);

        dialogueId = getIntent().getStringExtra("dialogueId");
        founderId = getIntent().getStringExtra("founderId");
        chatName = getIntent().getStringExtra("chatname");
        // Each boolean extra defaults to false, so a missing extra means not private, not public
        // and not gift mode.
        privateMode = getIntent().getBooleanExtra("private", false) ? 1 : 0;
        int publicMode = getIntent().getBooleanExtra("public", false) ? 1 : 0;
        gift = getIntent().getBooleanExtra("gift", false);

        //public chatrooms don't show the invite option
        if(publicMode == 1) inviteButton.setVisibility(View.GONE);


        // Until currentUser is set, the click handler below never opens the options menu.
        currentUser = Utils.getCurrentUser();
        if (currentUser == null)
        {
            Utils.restoreLogin(this);
        }

        dbHelper = DBHelper.getInstance(this);

        refreshUsers();

        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                final SProfile profile = (SProfile) usersList.getItemAtPosition(position);
                String userId = profile.getUserId();
                // In both modes a row whose profile has a null userId does nothing; gift mode also
                // needs dialogueId.
                if(gift)
                {
                    if(userId != null && dialogueId != null)
                    {
                        Utils.showConfirmDialog(privateMode == 1, dialogueId, userId, UsersActivity.this, "usr_list");
                    }
                }
                else
                {
                    // The options menu is not offered for the viewer's own row, nor before the
                    // current user is known.
                    if(userId != null && currentUser != null && !currentUser.getObjectId().equals(userId))
                    {
                        Utils.showUserOptions(profile, UsersActivity.this, dialogueId, founderId, new CustomCallback()
                        {
                            @Override
                            public void onProgress(Object object)
                            {
                                Utils.showStatusMessage(UsersActivity.this, getString(R.string.OK), Toast.LENGTH_LONG);
                                // After the action succeeds, the stored online entries for this
                                // chat are deleted through DBHelper before the list is fetched
                                // again.
                                dbHelper.deleteOnline(dialogueId);
                                loadUsers();
                            }
                        }, false);
                    }
                }
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite();
            }
        });

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Static flags in Utils record which screen is in front; they are cleared here and set
        // again in onResume.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Utils.currentScreen = "users";
        Utils.screenVisible = true;
        FlurryAgent.logEvent("GroupUsers_DidAppear");
    }

}
