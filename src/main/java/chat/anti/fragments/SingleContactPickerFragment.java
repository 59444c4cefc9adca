/*
 * Shows the user's mates in three tabs (paired, awaiting, requested), plus shortcuts to start a
 * random chat, create a group and share an invite link. The selected tab lives in currentTab;
 * updateTabState restyles the tab widgets and calls loadMates, which fetches through
 * MatesInteractor and hands the list for that tab to the adapter. onCreate must set isRedesign
 * before onCreateView picks the layout. onViewCreated must bind the tab widgets and create the
 * adapter before onResume or showAwaitingTab reach updateTabState.
 */
package chat.anti.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.anti.activities.CreateGroupActivity;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.helpers.mates.MatePublicState;
import chat.anti.helpers.mates.MatesAdapter;
import chat.anti.helpers.mates.MatesInteractor;
import chat.anti.interfaces.UserCallback;

import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.parse.ParseUser;

/**
 * Implements UserCallback so that Utils.loadCurrentUser can hand the signed-in user back through
 * onUserLoaded.
 */
public class SingleContactPickerFragment extends Fragment implements UserCallback {
    /**
     * The three Buttons are bound only in the classic layout and stay null when isRedesign is
     * true.
     */
    private Button pairedButton;
    private Button awaitingButton;
    private Button requestedButton;
    /**
     * The three TextViews are bound only in the redesign layout and stay null otherwise.
     */
    private TextView pairedText;
    private TextView awaitingText;
    private TextView requestedText;
    
    private ParseUser user;
    private MatesAdapter matesAdapter;
    private FragmentActivity hostActivity;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    /**
     * Read inside the fetch callback, so the list shown matches the tab selected when the response
     * arrives, not when the request was made.
     */
    private MateTabs currentTab = MateTabs.PAIRED;
    /**
     * True only between onViewCreated and onDestroyView, so setUserVisibleHint does its work only
     * while a view exists.
     */
    private boolean viewReady = false;
    // Selects the "_r" layout, whose tabs are TextViews instead of Buttons
    private boolean isRedesign;

    /**
     * Goes through updateTabState, which uses the tab widgets, so it needs onViewCreated to have
     * run.
     */
    public void showAwaitingTab() {
        setCurrentTab(MateTabs.AWAITING);
    }

    /**
     * The adapter exists only after setupRecycler, so a filter sent before the view is built is
     * dropped.
     */
    public void filterMates(String filter) {
        if (matesAdapter != null) {
            matesAdapter.filterMates(filter);
        }
    }

    /**
     * In the classic layout the active tab's button is disabled and the other two are enabled. For
     * AWAITING, paired and requested are enabled and awaiting is disabled. The redesign marks the
     * active TextView as selected instead. Each call ends with a fresh fetch.
     */
    private void updateTabState() {
        if (!isRedesign) {
            pairedButton.setEnabled(currentTab != MateTabs.PAIRED);
            awaitingButton.setEnabled(currentTab != MateTabs.AWAITING);
            requestedButton.setEnabled(currentTab != MateTabs.REQUESTED);
        } else {
            pairedText.setSelected(currentTab == MateTabs.PAIRED);
            awaitingText.setSelected(currentTab == MateTabs.AWAITING);
            requestedText.setSelected(currentTab == MateTabs.REQUESTED);
        }
        
        loadMates();
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set here because onCreateView runs later and reads this flag to choose between the two
        // layouts.
        isRedesign = ExtensionsKt.isRedesign();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setVisibilityOfMenu(menu);
    }

    /**
     * Leaves contact search as the only one of these four toolbar actions visible while this
     * fragment is shown.
     */
    private void setVisibilityOfMenu(Menu menu) {
        menu.findItem(R.id.new_chat).setVisible(false);
        menu.findItem(R.id.topchatssearch).setVisible(false);
        menu.findItem(R.id.contactSearch).setVisible(true);
        menu.findItem(R.id.createGroupChat).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                isRedesign ? R.layout.activity_single_contact_picker_r : R.layout.activity_single_contact_picker,
                container,
                false
        );
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restyles the tabs and fetches the mates again.
        updateTabState();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        this.hostActivity = getActivity();
        swipeRefresh = rootView.findViewById(R.id.swipe);
        final TextView groupChatSub = rootView.findViewById(R.id.groupChatSub);
        
        // Pull-to-refresh runs refreshMates, which clears the spinner when its fetch returns.
        swipeRefresh.setOnRefreshListener(this::refreshMates);
        
        // Both layouts use the same view id for the invite control, but it is an ImageView in one
        // and a Button in the other, so the cast must follow the flag.
        if (!isRedesign) {
            ImageView inviteButton = rootView.findViewById(R.id.invite_friends_button);
            inviteButton.setOnClickListener(submitView -> inviteFriends());
        } else {
            Button inviteButton = rootView.findViewById(R.id.invite_friends_button);
            inviteButton.setOnClickListener(submitView -> inviteFriends());
        }
        
        groupChatSub.setText(getString(R.string.WITH_FRIENDS, "AntiLand"));
        viewReady = true;
        // May be null. inviteFriends and setUserVisibleHint start a load when it is.
        this.user = Utils.getCurrentUser();
        setupClickListeners();
        setupRecycler();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs the event and re-reads the user only when the tab becomes visible after the view
        // exists. A missing user is fetched asynchronously into onUserLoaded.
        if (isVisibleToUser && viewReady) {
            FlurryAgent.logEvent("Contacts_DidAppear");
            this.user = Utils.getCurrentUser();
            
            if (user == null) {
                Utils.loadCurrentUser(this);
            }
        }
    }

    /**
     * With no user it only starts a load and returns, so nothing is shared until the user taps
     * again after onUserLoaded has run.
     */
    private void inviteFriends() {
        if (user == null) {
            Utils.loadCurrentUser(this);
            return;
        }
        String inviteUrl = KUtilsKt.buildProfileUrl(user.getObjectId());
        Utils.shareText(inviteUrl, hostActivity.getString(R.string.INVITE_FRIENDS_TEXT3) + ": " + inviteUrl, hostActivity);
    }

    private void setCurrentTab(MateTabs selectedTab) {
        this.currentTab = selectedTab;
        updateTabState();
    }

    public void loadMates() {
        // A null response leaves the adapter unchanged. Returning null satisfies the callback's
        // return type.
        MatesInteractor.INSTANCE.fetchMates((mateResponse, profileBasics) -> {
            if (mateResponse == null) return null;
            switch (currentTab) {
                case PAIRED:
                    matesAdapter.updateMates(mateResponse.getMates(), MatePublicState.PAIRED);
                    break;
                case AWAITING:
                    matesAdapter.updateMates(mateResponse.getAwaiting(), MatePublicState.AWAITING);
                    break;
                case REQUESTED:
                    matesAdapter.updateMates(mateResponse.getRequested(), MatePublicState.REQUESTED);
                    break;
            }
            return null;
        });
    }

    /**
     * The first fetch only serves as a signal: its callback calls loadMates, which fetches again
     * to fill the list. It then stops the spinner on the UI thread whatever the response was. The
     * catch only covers exceptions thrown synchronously by fetchMates.
     */
    private void refreshMates() {
        try {
            MatesInteractor.INSTANCE.fetchMates((mateResponse, profileBasics) -> {
                loadMates();
                hostActivity.runOnUiThread(() -> swipeRefresh.setRefreshing(false));
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupRecycler() {
        RecyclerView recyclerView = rootView.findViewById(R.id.rvMateList);
        // The adapter gets a callback that reloads the current tab, so actions taken inside a row
        // refresh the list.
        matesAdapter = new MatesAdapter(getActivity(), () -> {
            loadMates();
            return null;
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(matesAdapter);
        // First load for the default PAIRED tab.
        loadMates();
    }

    private void setupClickListeners() {
        LinearLayout soloChatLayout = rootView.findViewById(R.id.startRandomChat);
        LinearLayout groupChatLayout = rootView.findViewById(R.id.startGroupChat);

        if (!isRedesign) {
            pairedButton = rootView.findViewById(R.id.tabPaired);
            awaitingButton = rootView.findViewById(R.id.tabAwaiting);
            requestedButton = rootView.findViewById(R.id.tabRequested);

            pairedButton.setOnClickListener(v -> setCurrentTab(MateTabs.PAIRED));
            awaitingButton.setOnClickListener(v -> setCurrentTab(MateTabs.AWAITING));
            requestedButton.setOnClickListener(v -> setCurrentTab(MateTabs.REQUESTED));
        } else {
            pairedText = rootView.findViewById(R.id.tabPaired);
            awaitingText = rootView.findViewById(R.id.tabAwaiting);
            requestedText = rootView.findViewById(R.id.tabRequested);

            pairedText.setOnClickListener(v -> setCurrentTab(MateTabs.PAIRED));
            awaitingText.setOnClickListener(v -> setCurrentTab(MateTabs.AWAITING));
            requestedText.setOnClickListener(v -> setCurrentTab(MateTabs.REQUESTED));
        }
        // Both shortcuts launch from the host activity captured in onViewCreated.
        soloChatLayout.setOnClickListener(v -> Utils.startRandomChat(hostActivity));
        groupChatLayout.setOnClickListener(v -> startActivity(new Intent(hostActivity, CreateGroupActivity.class)));
    }

    /**
     * Each value maps to one list in the mates response and one MatePublicState in loadMates.
     */
    private enum MateTabs {
        PAIRED,
        AWAITING,
        REQUESTED
    }
}
