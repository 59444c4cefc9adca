/*
 * Shows the signed-in user's chats from the local database in a list with All, Groups, Privates
 * and Favourites tabs, and lets the user hide, leave, delete, favourite, multi-select and mark
 * chats as read. reloadDialogues reads and filters rows on a worker thread and stores them in
 * dialogues on the UI thread. About 200 ms later restoreScrollState filters them for the selected
 * tab, updates the tab labels, rebinds a fresh ConversationsAdapter and keeps the scroll offset.
 * Broadcasts, pull-to-refresh and becoming visible go through onDialogueUpdate, which sets
 * refreshRequested so the local reload is followed by fetchRemoteDialogues. That fetch merges
 * server chats into the database on a background thread and reloads again. onViewCreated must run
 * first, because it sets hostActivity, dbHelper and the views that nearly every other method uses.
 */
package chat.anti.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.anti.MainApplication;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.ProfileView;
import chat.anti.adapters.ConversationsAdapter;
import chat.anti.conversation.delegates.ScrollObserver;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.JavaCoroutinesHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;
import chat.anti.repositories.favorites.FavoritesRepository;

import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class MainFragment extends ListFragment {
    protected List pendingDialogues;
    /**
     * Latest rows read from the database with hidden chats removed. reloadDialogues assigns it on
     * the UI thread. filterDialogues, restoreScrollState and fetchRemoteDialogues read it, and
     * fetchRemoteDialogues uses its last item's updatedAt to start the sync window.
     */
    protected List dialogues;
    /**
     * Gate checked by reloadDialogues, which does nothing while it is false. Most callers set it
     * true just before reloading. Building a context menu sets it false, so a reload that does not
     * set it first is skipped until a menu item is chosen.
     */
    public boolean needsReload = true;
    private int loadOffset = 0;
    /**
     * Copied from the preferences each time maybeShowSuperpower runs. hideSuperpower returns at
     * once while it is false.
     */
    boolean superpowerEnabled;
    private ParseUser currentUser;
    private FragmentActivity hostActivity;
    private Context appContext;
    /**
     * True from the moment the panel is scheduled to slide in until hideSuperpower starts sliding
     * it out, so repeated scroll callbacks do not restart either animation.
     */
    private boolean superpowerShown;
    private LinearLayout buttonsLayout;
    private RelativeLayout superpowerLayout;
    private ImageView superpowerAvatar;
    /**
     * Resolved by loadAvatar. Zero skips avatar rendering, and the value is also passed to
     * ProfileView as the "avatar" extra.
     */
    private int avatarId;
    private TextView allTab, groupsTab, privatesTab, favesTab;
    /**
     * Holds "all", "groups", "privates" or "faves". filterDialogues turns null or empty into
     * "all", and any other value matches no dialogue.
     */
    private String selectedFilter;
    /**
     * Read once in onCreate. It keeps the superpower panel from appearing, changes the tab text
     * colours, and makes updateSliderCount show the delete button instead of passing the count to
     * the slider.
     */
    private boolean darkTheme;
    /**
     * Both tab colours are set by applyThemeColors and used by the four select*Tab methods. They
     * stay 0 until applyThemeColors has run.
     */
    private int selectedTextColor;
    private int unselectedTextColor;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Registered in onResume and unregistered in onStop. DIAL_UPDATE goes through
     * onDialogueUpdate, so a remote fetch follows the local reload. DIAL_POP_LOCAL only reloads
     * from the database. BAN_SCREEN is in the filter but matches neither branch, so it has no
     * effect here.
     */
    BroadcastReceiver dialogUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            try {
                String action = intent.getAction();
                if (action != null && action.equals("chat.anti.DIAL_UPDATE")) {
                    needsReload = true;
                    onDialogueUpdate();
                } else if (action != null && action.equals("chat.anti.DIAL_POP_LOCAL")) {
                    needsReload = true;
                    reloadDialogues();
                }
            } catch (Exception e) {
                // Errors during a reload are logged, so one failed update does not end the
                // broadcast handling.
                e.printStackTrace();
            }
        }
    };
    /**
     * Set when the user pulls to refresh, which makes fetchRemoteDialogues show the spinner.
     * setUserVisibleHint resets it when the fragment becomes visible.
     */
    private boolean swipeRefreshing = false;
    /**
     * Epoch milliseconds of the last reload that decoded texts and started the background update.
     * This throttles that step to once every 10 s.
     */
    private long lastFetchTime = 0;
    /**
     * When useLastSync is true and lastSyncDate is later than the computed window start,
     * fetchRemoteDialogues starts the fetch at lastSyncDate instead.
     */
    private Date lastSyncDate;
    private DBHelper dbHelper;
    /**
     * Set by onDialogueUpdate. The reload thread clears it and then starts fetchRemoteDialogues on
     * the UI thread, so each remote fetch runs after a local reload.
     */
    private boolean refreshRequested;
    /**
     * Set by fetchNewDialogues after a merge, so that the next restoreScrollState stops the
     * spinner. fetchRemoteDialogues clears it when a new fetch begins.
     */
    private boolean refreshPending;
    private boolean fetchInFlight;
    private boolean useLastSync;
    /**
     * Multi-select mode. While it is on, tapping an item toggles its selection instead of opening
     * the chat. setUserVisibleHint clears it when the fragment is hidden.
     */
    private boolean selectionMode = false;
    private FloatingActionButton deleteFab;
    /**
     * Progress counters for one batch delete. deleteSelected sets totalDeletes and resets
     * completedDeletes, and each finished chat calls onDeleteStepDone.
     */
    private int completedDeletes = 0;
    private int totalDeletes = 0;
    /**
     * Runs restoreScrollState on the main dispatcher after a delay. It is used by
     * scheduleRestoreScroll.
     */
    private final JavaCoroutinesHelper delayedRunner = new JavaCoroutinesHelper();
    /**
     * True from onViewCreated until onDestroyView. restoreScrollState binds the adapter only while
     * it is true, and setUserVisibleHint refreshes only while it is true.
     */
    private boolean viewReady;
    private int scrollCount = 0;
    private View rootView;

    /**
     * Returns Unit (null) so it can be passed as a Kotlin lambda to runOnMainDispatcherWithDelay.
     * It records the first visible position and its pixel offset, rebuilds the adapter for the
     * current tab, then puts the same row back at the same offset. Example: first visible 12, top
     * child at −30, list top padding 8 gives offset −38, so row 12 ends up 38 px above the padded
     * top. It does nothing without a user or with no dialogues.
     */
    private Unit restoreScrollState() {
        if (currentUser == null) return null;
        if (dialogues == null || dialogues.isEmpty()) return null;
        // Both readings must happen before bindAdapter replaces the adapter, because replacing it
        // resets the list's scroll.
        final int lastPos = listView.getFirstVisiblePosition();
        final View smallView = listView.getChildAt(0);
        final int padding = smallView != null ? smallView.getTop() - listView.getPaddingTop() : 0;
        // filterDialogues also rewrites the tab labels and shows or hides the favourites tab as a
        // side effect.
        List tempPosts = filterDialogues();
        // Every tab except favourites also passes through filterUniqueDialogues.
        if (selectedFilter != null && !selectedFilter.equals("faves"))
            tempPosts = Utils.filterUniqueDialogues(tempPosts, currentUser.getObjectId());
        if (currentUser != null) tempPosts = Utils.filterUserDialogues(tempPosts, currentUser.getObjectId());
        final List shownPosts = tempPosts;
        // The scroll position is still restored when the view is not ready; only the rebinding is
        // skipped.
        if (viewReady) {
            if (currentUser != null) {
                bindAdapter(shownPosts);
            } else {
                // Fallback that binds only after a user has been loaded asynchronously. A null
                // user leaves the old adapter in place.
                Utils.loadCurrentUser(new UserCallback() {
                    @Override
                    public void onUserLoaded(ParseUser u) {
                        if (u != null) {
                            currentUser = u;
                            bindAdapter(shownPosts);
                        }
                    }
                });
            }
        }
        listView.setSelectionFromTop(lastPos, padding);
        // refreshPending means this rebind follows a remote merge, so the spinner started for that
        // fetch can now be stopped.
        if (refreshPending) stopRefreshing();
        return null;
    }

    /**
     * Duplicates are removed first, keeping the first row for each dialogueId, and then
     * removeInvalid runs. A new adapter is built on every call, so the list's state is only what
     * the SDialogue objects themselves carry, such as their selected flags.
     */
    private void bindAdapter(List tempPosts) {
        tempPosts = removeDuplicates(tempPosts);
        tempPosts = removeInvalid(tempPosts);

        ConversationsAdapter adapter = new ConversationsAdapter(hostActivity, tempPosts, 346);
        if (currentUser != null) adapter.setCurrentUser(currentUser);
        listView.setAdapter(adapter);
    }

    /**
     * Marks the chats for a tab label as read in the database on a worker thread, to keep disk
     * work off the UI thread. It then reloads on the UI thread. segment is the localised tab label
     * passed by the long-click handlers, and dbHelper decides what it covers.
     */
    private void markAsReadInBackground(final String segment) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.markDialoguesRead(segment, currentUser.getObjectId());
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        needsReload = true;
                        reloadDialogues();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Asks for confirmation before marking a tab's chats as read. OK closes the dialog and starts
     * markAsReadInBackground, and Cancel only closes it. If showing the dialog throws, the error
     * is logged and nothing is marked.
     */
    private void confirmMarkAsRead(final String segment) {
        AlertDialog ad = new AlertDialog.Builder(hostActivity).create();
        ad.setIcon(R.mipmap.logo);
        ad.setTitle(hostActivity.getString(R.string.MF_MARK_AS_READ_TITLE) + "?");
        ad.setMessage(hostActivity.getString(R.string.MF_MARK_AS_READ_TITLE) + ": " + segment + "?");
        ad.setButton(AlertDialog.BUTTON_POSITIVE, hostActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                markAsReadInBackground(segment);
            }
        });
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, hostActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        try {
            ad.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Main reload path, safe to call from any thread because it posts its UI work. The worker
     * reads rows, decodes texts and starts a background update at most once per 10 s, and drops
     * hidden chats. It then publishes the list, schedules the rebind, stops the spinner and, if a
     * refresh was requested, starts the remote fetch. It does nothing unless needsReload is set
     * and both hostActivity and currentUser exist.
     */
    private void reloadDialogues() {
        if (needsReload && hostActivity != null && currentUser != null) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRefreshing();
                }
            });
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Utils.prepareDialogueLoad(hostActivity);
                    List loaded = dbHelper.getDialogues(currentUser.getObjectId(), false, false);
                    long timeNow = new Date().getTime();
                    // Example: lastFetchTime 1,000,000 and now 1,008,000 gives 8,000, not over
                    // 10,000, so the rows are shown undecoded. At 1,012,000 the gap is 12,000, so
                    // texts are decoded, the update starts and lastFetchTime becomes 1,012,000.
                    if (timeNow - lastFetchTime > 10000) {
                        lastFetchTime = timeNow;
                        loaded = dbHelper.decodeDialogueTexts(loaded, currentUser.getObjectId());
                        if (currentUser != null) Utils.updateDialoguesInBackground(loaded, hostActivity, currentUser.getObjectId());
                    }
                    if (loaded != null && currentUser != null && hostActivity != null) {
                        final List filtered = Utils.filterHiddenDialogues(loaded, currentUser.getObjectId(), hostActivity);
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The assignment is posted to the UI thread. The 200 ms delay in
                                // scheduleRestoreScroll lets it land before restoreScrollState
                                // reads the list.
                                dialogues = filtered;
                            }
                        });
                        scheduleRestoreScroll();
                        stopRefreshing();
                        // The flag is cleared before the fetch is posted. The reload that
                        // fetchNewDialogues triggers therefore does not fetch again unless
                        // onDialogueUpdate sets the flag in between.
                        if (refreshRequested) {
                            refreshRequested = false;
                            if (hostActivity != null) {
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchRemoteDialogues();
                                    }
                                });
                            }
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Starts a remote sync unless the preferences say no sync is due. The sync time is stored
     * before anything else, and refreshPending is cleared. The fetch is done off the UI thread by
     * fetchNewDialogues, which is given the window's start date. hostActivity must be set, because
     * the version code is read through it.
     */
    private void fetchRemoteDialogues() {
        PrefsRepository prefs = PrefsRepository.getInstance();
        if (!prefs.shouldSyncDialogues())
            return;

        long time = new Date().getTime();
        prefs.setLastDialogueSync(time);
        if (swipeRefreshing) showRefreshing();
        fetchInFlight = false;
        refreshPending = false;
        currentUser = Utils.getCurrentUser();
        // With no signed-in user, the sync time has been recorded but nothing is fetched.
        if (currentUser == null) {
            return;
        }
        long createdTime = currentUser.getCreatedAt().getTime();

        // By default the window starts 7 days (604,800,000 ms) before the account was created.
        // With more than 4 local dialogues it moves to 500 ms before the last dialogue's updatedAt.
        // When useLastSync is set, a later lastSyncDate moves it later still.
        Date d = new Date(createdTime - 7 * 86400000L);
        // Example: with 5 local dialogues whose last item was updated at U, the window starts at U
        // − 500. With 4 or fewer, it stays at account creation minus 604,800,000 ms.
        if (dialogues != null && dialogues.size() > 4) {
            long sentAt = KUtilsKt.lastItem(dialogues).getUpdatedAt().getTime();
            d = new Date(sentAt - 500);
        }
        // lastSyncDate replaces the start date only when it is strictly later than it.
        if (useLastSync && lastSyncDate != null && d.compareTo(lastSyncDate) < 0) {
            d = lastSyncDate;
        }
        final Map params = new HashMap();
        // laterThen is included only when the date passes isValidDate. Version code and flavour
        // name are always added.
        if (d != null && KUtilsKt.isValidDate(d)) params.put("laterThen", d);
        params.put("v", String.valueOf(Utils.getAppVersionCode(hostActivity.getApplicationContext())));
        params.put("androidFlavor", Utils.getAppName());

        // A final copy of d, needed because the lambda below cannot capture a variable that was
        // reassigned.
        Date finalD = d;
        new Thread(() -> fetchNewDialogues(finalD)).start();
    }

    private void scheduleRestoreScroll() {
        // The 200 ms delay lets a pending assignment of dialogues, posted by the reload thread,
        // run first.
        delayedRunner.runOnMainDispatcherWithDelay(200, this::restoreScrollState);
    }

    /**
     * Detaches this device's Parse installation from the user and turns group pushes off. The save
     * runs in the background and its result is ignored.
     */
    private void unsubscribeInstallation() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove("user");
        installation.put("groupPushes", Boolean.FALSE);
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException ex) {

            }
        });
    }

    /**
     * Selects the All tab and restyles the four tabs. The colours are applied only once all four
     * views exist. The list is not rebuilt here; the click handlers call scheduleRestoreScroll
     * afterwards. If selection mode is on, the slider is told to leave it, and any selected rows
     * are cleared.
     */
    private void selectAllTab() {
        selectedFilter = "all";
        if (allTab != null && groupsTab != null && privatesTab != null && favesTab != null) {
            allTab.setTextColor(selectedTextColor);
            allTab.setSelected(true);
            groupsTab.setTextColor(unselectedTextColor);
            groupsTab.setSelected(false);
            privatesTab.setTextColor(unselectedTextColor);
            privatesTab.setSelected(false);
            favesTab.setTextColor(unselectedTextColor);
            favesTab.setSelected(false);
        }
        if (selectionMode) notifySliderSelection();
        clearSelections();
        updateSliderFab();
    }

    /**
     * Same as selectAllTab but for favourites. Unlike the other three tabs, it does not call
     * notifySliderSelection.
     */
    private void selectFavesTab() {
        selectedFilter = "faves";
        if (allTab != null && groupsTab != null && privatesTab != null && favesTab != null) {
            allTab.setTextColor(unselectedTextColor);
            allTab.setSelected(false);
            groupsTab.setTextColor(unselectedTextColor);
            groupsTab.setSelected(false);
            privatesTab.setTextColor(unselectedTextColor);
            privatesTab.setSelected(false);
            favesTab.setTextColor(selectedTextColor);
            favesTab.setSelected(true);
        }
        clearSelections();
        updateSliderFab();
    }

    /**
     * Selects the Groups tab; filterDialogues then keeps rows whose private value is not 1.
     */
    private void selectGroupsTab() {
        selectedFilter = "groups";
        if (allTab != null && groupsTab != null && privatesTab != null && favesTab != null) {
            allTab.setTextColor(unselectedTextColor);
            allTab.setSelected(false);
            groupsTab.setTextColor(selectedTextColor);
            groupsTab.setSelected(true);
            privatesTab.setTextColor(unselectedTextColor);
            privatesTab.setSelected(false);
            favesTab.setTextColor(unselectedTextColor);
            favesTab.setSelected(false);
        }
        if (selectionMode) notifySliderSelection();
        clearSelections();
        updateSliderFab();
    }

    /**
     * Selects the Privates tab; filterDialogues then keeps rows with private 1.
     */
    private void selectPrivatesTab() {
        selectedFilter = "privates";
        if (allTab != null && groupsTab != null && privatesTab != null && favesTab != null) {
            allTab.setTextColor(unselectedTextColor);
            allTab.setSelected(false);
            groupsTab.setTextColor(unselectedTextColor);
            groupsTab.setSelected(false);
            privatesTab.setTextColor(selectedTextColor);
            privatesTab.setSelected(true);
            favesTab.setTextColor(unselectedTextColor);
            favesTab.setSelected(false);
        }
        if (selectionMode) notifySliderSelection();
        clearSelections();
        updateSliderFab();
    }

    /**
     * Stores the mode and pushes it to the adapter currently attached. bindAdapter builds new
     * adapters without passing the mode on.
     */
    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
        if (listView != null) {
            ConversationsAdapter adapter = (ConversationsAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setSelectionMode(selectionMode);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the backgrounds by comparing the stored theme string with the dark-theme label. The tab
     * text colours come from the darkTheme flag read in onCreate instead. Any exception, for
     * example from a view that has not been found yet, is logged and stops the method at that
     * point.
     */
    private void applyThemeColors() {
        try {
            String theme = PrefsRepository.getInstance().getTheme();
            if (theme.equals(hostActivity.getString(R.string.THEME_TOGGLE_DARK))) {
                listView.setBackgroundColor(getResources().getColor(R.color.background));
                buttonsLayout.setBackgroundColor(getResources().getColor(R.color.background));
                rootView.setBackgroundColor(getResources().getColor(R.color.background));
            } else {
                listView.setBackgroundColor(getResources().getColor(R.color.white));
                buttonsLayout.setBackgroundColor(getResources().getColor(R.color.white));
                rootView.setBackgroundColor(getResources().getColor(R.color.white));
            }
            if (!darkTheme) {
                selectedTextColor = getResources().getColor(R.color.mf_buttons_selected_text);
                unselectedTextColor = getResources().getColor(R.color.mf_buttons_unselected_text);
            } else {
                selectedTextColor = getResources().getColor(R.color.mf_buttons_selected_text);
                unselectedTextColor = getResources().getColor(R.color.white);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the avatar id and accessory list on a worker thread. It then renders the avatar on the
     * UI thread at 0.55 scale into the superpower panel. With no user, or an avatar id of 0,
     * nothing is drawn.
     */
    private void loadAvatar() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (currentUser != null) {
                    avatarId = currentUser.getInt("avatar");
                    if (currentUser != null) {
                        // Utils.getAvatarId overwrites the raw "avatar" field. An id of 0 skips
                        // rendering.
                        avatarId = Utils.getAvatarId(currentUser);
                    }
                    List profileList = dbHelper.getProfile(currentUser.getObjectId()).getAccessories();
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (avatarId != 0) {
                                AccessoryUtilsKt.getAvatarAsync(avatarId, profileList, hostActivity, 0.55f, 1, null, (bitmap) -> {
                                    superpowerAvatar.setImageBitmap(bitmap);
                                    return null;
                                });
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Asks the host slider activity to clear its selection mode. It does nothing for any other
     * host.
     */
    public void notifySliderSelection() {
        if (hostActivity instanceof MainSliderActivity) {
            ((MainSliderActivity) hostActivity).clearSelectionMode();
        }
    }

    /**
     * With a count above zero: in dark theme the floating delete button is shown, otherwise the
     * slider's count display is updated. It does nothing for a non-slider host.
     */
    private void updateSliderCount(int n) {
        if (hostActivity instanceof MainSliderActivity) {
            if (darkTheme) {
                deleteFab.show();
            } else {
                ((MainSliderActivity) hostActivity).updateSelectionCount(n);
            }
        }
    }

    /**
     * requireContext throws when the fragment is not attached, hence the isAdded guard. With the
     * favourites tab visible, the weight sum is 42 and the privates tab takes the middle-piece
     * background, because it is no longer the last tab.
     */
    private void showFavesTab() {
        if (!isAdded()) {
            return;
        }
        buttonsLayout.setWeightSum(42);
        favesTab.setVisibility(View.VISIBLE);
        privatesTab.setBackground(ExtensionsKt.getDrawableCompat(requireContext(), R.drawable.rounded_chat_selector_middle));
    }

    /**
     * Tries to show the spinner directly. If that throws, for example when called off the UI
     * thread, it retries by posting to the view.
     */
    private void showRefreshing() {
        try {
            swipeRefresh.setRefreshing(true);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Blocks the dialogue in the local database for the current user and reloads. It runs on the
     * caller's thread and logs any failure.
     */
    private void hideDialogueWithFlag(SDialogue chat) {
        try {
            dbHelper.blockDialogue(chat.getDialogueId(), currentUser.getObjectId());
            needsReload = true;
            reloadDialogues();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the dialogue's local row for the current user and reloads. Failures, including a
     * null user, are logged.
     */
    private void hideDialogueLocally(SDialogue chat) {
        try {
            dbHelper.deleteDialogue(chat.getDialogueId(), currentUser.getObjectId());
            needsReload = true;
            reloadDialogues();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the exitGroupChat cloud function with the chat id, version code and flavour. When it
     * completes, with or without an error, the local row is deleted and onDone is signalled. That
     * signal is what lets a batch delete count this chat.
     */
    private void exitGroupChat(SDialogue chat, final CustomCallback onDone) {
        Map params = new HashMap();
        String chatId = chat.getDialogueId();
        params.put("chat", chatId);
        params.put("v", String.valueOf(Utils.getAppVersionCode(hostActivity)));
        params.put("androidFlavor", Utils.getAppName());

        ParseCloud.callFunctionInBackground("exitGroupChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException ex) {
                if (currentUser != null) {
                    dbHelper.deleteDialogue(chat.getDialogueId(), currentUser.getObjectId());
                }
                if (onDone != null) {
                    onDone.onProgress("");
                }
            }
        });
    }

    /**
     * Leaves a private chat. Rows whose display name equals the START_A_CHAT label never call the
     * server. deleteSilent is the batch path: errors are not shown, the row is deleted without a
     * reload and progress is left alone. The interactive path reports errors, hides the row with a
     * reload and hides the progress. onDone is signalled on every path, including a null chat or
     * id.
     */
    private void exitPrivateChat(SDialogue chat, final boolean deleteSilent, final CustomCallback onDone) {
        if (chat != null && chat.getDialogueId() != null) {

            final Map params = new HashMap();
            String chatId = chat.getDialogueId();
            params.put("chat", chatId);
            params.put("v", String.valueOf(Utils.getAppVersionCode(hostActivity)));
            params.put("androidFlavor", Utils.getAppName());
            if (!chat.getDisplayName().equals(hostActivity.getString(R.string.START_A_CHAT))) {
                ParseCloud.callFunctionInBackground("exitPrivateChat", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException ex) {
                        if (ex != null && !deleteSilent) {
                            Utils.handleParseError(ex, hostActivity);
                        }
                        if (deleteSilent) {
                            dbHelper.deleteDialogue(chat.getDialogueId(), currentUser.getObjectId());
                        } else {
                            hideDialogueLocally(chat);
                        }
                        if (!deleteSilent) {
                            Utils.hideProgress(hostActivity);
                        }
                        if (onDone != null) onDone.onProgress("");
                    }
                });
            } else {
                hideDialogueLocally(chat);
                if (!deleteSilent) {
                    Utils.hideProgress(hostActivity);
                }
                if (onDone != null) onDone.onProgress("");
            }
        } else if (onDone != null) {
            // A null chat still signals onDone, so a batch delete reaches its total.
            onDone.onProgress("");
        }
    }

    /**
     * Confirms deleting one private chat, titled with the computed chat title. OK shows progress
     * and leaves the chat interactively, and exitPrivateChat hides the progress when done. Both
     * buttons set needsReload so the next reload is not skipped.
     */
    private void confirmDeleteChat(final SDialogue chat) {
        final AlertDialog ad = new AlertDialog.Builder(hostActivity).create();
        ad.setIcon(R.mipmap.logo);
        ad.setTitle(hostActivity.getString(R.string.DELETE_ALERT));
        SpannableString name = Utils.toSpannable(Utils.getChatTitle(chat.getFounderId(), chat.getFounderName(), chat.getPrivate() == 1, chat.getDisplayName(), currentUser.getObjectId()));
        ad.setMessage(hostActivity.getString(R.string.DELETE_ALERT) + " \"" + name + "\"?");
        ad.setButton(AlertDialog.BUTTON_POSITIVE, hostActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.showProgress(hostActivity);
                exitPrivateChat(chat, false, null);
                needsReload = true;
            }
        });
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, hostActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ad.hide();
                needsReload = true;
            }
        });
        try {
            ad.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the rows for the selected tab and also relabels the tabs with counts. dialogues must
     * be non-null, and the tab views and appContext must be set.
     */
    private List filterDialogues() {
        List<SDialogue> result = new ArrayList<>();
        if (selectedFilter == null || selectedFilter.isEmpty()) selectedFilter = "all";
        int privatesCount = 0;
        int groupsCount = 0;
        boolean hasFaves = false;
        // Counting runs over all dialogues, not only the filtered ones, so the tab labels show
        // totals whatever tab is selected. private 1 marks a private chat and favourite 1 a
        // favourite. isRead 1 keeps a chat out of the counts, though it can still be in the
        // result. Example: 3 privates and 2 groups, one group with isRead 1, gives
        // All(4), Groups(1), Privates(3).
        for (int i = 0; i < dialogues.size(); i++) {
            SDialogue chat = (SDialogue) dialogues.get(i);
            int score = chat.getPrivate();
            boolean isPrivate = score == 1;
            int dur = chat.getFavourite();
            boolean isFaveFlag = false;
            if (dur == 1) isFaveFlag = true;
            if (isFaveFlag) hasFaves = true;
            int expCount = chat.getIsRead();
            boolean isExplicitFlag = false;
            if (expCount == 1) isExplicitFlag = true;
            boolean shouldAdd;
            if (selectedFilter.equals("all")) {
                shouldAdd = true;
            } else {
                switch (selectedFilter) {
                    case "privates":
                        shouldAdd = isPrivate;
                        break;
                    case "groups":
                        shouldAdd = !isPrivate;
                        break;
                    case "faves":
                        shouldAdd = isFaveFlag;
                        break;
                    default:
                        shouldAdd = false;
                        break;
                }
            }
            if (shouldAdd) {
                result.add(chat);
            }
            if (!isExplicitFlag) {
                if (!isPrivate) {
                    groupsCount += 1;
                } else {
                    privatesCount += 1;
                }
            }
        }
        // The favourites tab is shown whenever any dialogue is a favourite, whichever tab is
        // selected.
        if (hasFaves) {
            showFavesTab();
        } else {
            hideFavesTab();
        }
        int total = groupsCount + privatesCount;
        String allText;
        // A zero count shows the bare label; for example 0 groups gives just the Groups label with
        // no "(0)".
        if (total > 0) {
            allText = appContext.getString(R.string.CHATS_ALL) + "(" + total + ")";
        } else {
            allText = appContext.getString(R.string.CHATS_ALL);
        }
        allTab.setText(allText);

        String groupStr;
        if (groupsCount > 0) {
            groupStr = appContext.getString(R.string.CHATS_GROUP) + "(" + groupsCount + ")";
        } else {
            groupStr = appContext.getString(R.string.CHATS_GROUP);
        }
        groupsTab.setText(groupStr);

        String privateStr;
        if (privatesCount > 0) {
            privateStr = appContext.getString(R.string.CHATS_PRIVATE) + "(" + privatesCount + ")";
        } else {
            privateStr = appContext.getString(R.string.CHATS_PRIVATE);
        }
        privatesTab.setText(privateStr);
        return result;
    }

    /**
     * Removes masked single-message private chats. With no user or no user id, the input list
     * itself is returned unfiltered. Example: private 1, messageCount 1 and lastMessage "*****"
     * makes all four conditions false, so the row is dropped. The same row with messageCount 2 is
     * kept.
     */
    private List removeInvalid(List listDialogues) {
        List result = new ArrayList();
        if (currentUser == null || currentUser.getObjectId() == null) {
            return listDialogues;
        }
        for (int i = 0; i < listDialogues.size(); i++) {
            SDialogue chat = (SDialogue) listDialogues.get(i);
            int score = chat.getPrivate();
            boolean noScore = score != 1;
            boolean invalidIdFlag = chat.getMessageCount() != 1;
            boolean isNull = chat.getLastMessage() == null;
            boolean hasPlainMessage = !isNull && !chat.getLastMessage().equals("*****");
            // A dialogue is dropped only when all three hold: private 1, messageCount 1 and a message
            // exactly equal to "*****". A null message always keeps it.
            if (noScore || invalidIdFlag || isNull || hasPlainMessage) {
                result.add(chat);
            }
        }
        return result;
    }

    /**
     * Keeps the first row for each dialogueId and preserves order. Rows with a null id count as
     * one key, so only the first of them survives. The contains check scans the key list, so the
     * cost grows with the square of the list size.
     */
    private List removeDuplicates(List list) {
        List unique = new ArrayList();
        List keys = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            SDialogue chat = (SDialogue) list.get(i);
            String id = chat.getDialogueId();
            if (!keys.contains(id)) {
                keys.add(id);
                unique.add(chat);
            }
        }
        int removed = list.size() - unique.size();
        Log.i("filter_duplicate", "removed dialogues: " + removed);
        return unique;
    }

    /**
     * Called once per chat in a batch, in whatever order the deletions finish. When the count
     * reaches the total, the button and selections are reset, progress is hidden and the list
     * reloads. Example: 3 chats chosen gives totalDeletes 3, and the third call finishes the
     * batch. The >= check also covers extra calls.
     */
    private void onDeleteStepDone() {
        completedDeletes += 1;
        if (completedDeletes >= totalDeletes) {
            updateSliderFab();
            clearSelections();
            Utils.hideProgress(hostActivity);
            reloadDialogues();
        }
    }

    /**
     * Used when no user is found on view creation. It shows a message, clears the logged-in flag,
     * logs out of Parse and detaches the installation. It then opens LoginActivity with CLEAR_TOP
     * and a fade, and finishes the host.
     */
    private void logoutAndReturnToLogin() {
        Utils.showStatusMessage(hostActivity, hostActivity.getString(R.string.PLEASE_TRY_LOGIN_AGAIN), 3);
        PrefsRepository.getInstance().setLoggedIn(false);
        ParseUser.logOut();
        unsubscribeInstallation();
        Intent login = new Intent(hostActivity, LoginActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
        hostActivity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        hostActivity.finish();
    }

    private void hideDialogueChoice(SDialogue chat) {
        // public 1 rows are blocked in the local database; other rows are deleted from it.
        if (chat.getPublic() == 1) {
            hideDialogueWithFlag(chat);
        } else {
            hideDialogueLocally(chat);
        }
    }

    /**
     * Mirror of showFavesTab: the weight sum drops from 42 to 30 and the privates tab takes the
     * right-rounded background as the last visible tab.
     */
    private void hideFavesTab() {
        if (!isAdded()) {
            return;
        }
        buttonsLayout.setWeightSum(30);
        favesTab.setVisibility(View.GONE);
        privatesTab.setBackground(ExtensionsKt.getDrawableCompat(requireContext(), R.drawable.rounded_chat_selector_right));
    }

    /**
     * Always posts to the view, so it can be called from the worker threads in reloadDialogues and
     * fetchNewDialogues.
     */
    private void stopRefreshing() {
        try {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the panel 500 px down over 300 ms. fillAfter keeps it there until the 300 ms handler
     * clears the animation and removes it. The flag is cleared first, so repeated calls during the
     * slide do nothing.
     */
    private void hideSuperpower() {
        if (!superpowerEnabled) return;
        if (!superpowerShown) return;
        superpowerShown = false;
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 500);
        anim.setDuration(300);
        anim.setFillAfter(true);
        superpowerLayout.startAnimation(anim);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                superpowerLayout.clearAnimation();
                superpowerLayout.setVisibility(View.GONE);
            }
        }, 300);
    }

    private void onDeleteFabClick(View v) {
        deleteSelected();
    }

    /**
     * Both wrappers return Unit (null) so they can serve as the Kotlin callbacks taken by
     * ScrollObserver.
     */
    private Unit showSuperpowerOnScroll() {
        maybeShowSuperpower();
        return null;
    }

    private Unit hideSuperpowerOnScroll() {
        hideSuperpower();
        return null;
    }

    /**
     * Runs on the background thread started by fetchRemoteDialogues and loads the server chats
     * since d synchronously. It merges them into the database and sets refreshPending so the
     * rebind after the reload stops the spinner. The reload still depends on needsReload being
     * true.
     */
    private void fetchNewDialogues(Date d) {
        final List chats = MainApplication.domain.getDialogueRepository().getMyChatsSync(d);
        dbHelper.mergeDialogues(chats, currentUser.getObjectId(), false, true);
        refreshPending = true;
        reloadDialogues();
        stopRefreshing();
    }

    /**
     * Entry point for broadcasts, pull-to-refresh and becoming visible: a local reload first, then
     * the remote fetch chained by refreshRequested.
     */
    public void onDialogueUpdate() {
        refreshRequested = true;
        reloadDialogues();
    }

    public void showButtons() {
        View buttonsView = buttonsLayout;
        if (buttonsView != null) buttonsView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing in dark theme. The flag is set at once, and 500 ms later the panel is made
     * visible and slides 500 px up over 300 ms. Because of that, calls within the delay do not
     * schedule the animation twice. The preference is re-read on each call.
     */
    public void maybeShowSuperpower() {
        if (darkTheme) {
            return;
        }
        try {
            superpowerEnabled = PrefsRepository.getInstance().isSuperpowerEnabled();
            if (superpowerEnabled && !superpowerShown) {
                superpowerShown = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            superpowerLayout.setVisibility(View.VISIBLE);
                            TranslateAnimation anim = new TranslateAnimation(0, 0, 500, 0);
                            anim.setDuration(300);
                            anim.setFillAfter(true);
                            superpowerLayout.startAnimation(anim);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the selection of the row at index and clears its blocked flag. It then updates the
     * slider: a positive count is reported, and zero hides the delete button and refreshes the
     * options menu.
     */
    public void toggleSelectionAt(int index) {
        if (listView != null) {
            ConversationsAdapter adapter = (ConversationsAdapter) listView.getAdapter();
            if (adapter != null) {
                SDialogue item = (SDialogue) listView.getAdapter().getItem(index);
                boolean newState = !item.isSelected();
                item.setSelected(newState);
                item.setBlocked(false);
                adapter.notifyDataSetChanged();
                int selectionCount = getSelectedDialogues().size();
                if (selectionCount > 0) {
                    updateSliderCount(selectionCount);
                } else {
                    updateSliderFab();
                }
            }
        }
    }

    /**
     * Unselects and unblocks every selected row in the current adapter, then redraws it once. It
     * does nothing before the list or its adapter exists.
     */
    public void clearSelections() {
        if (listView == null) return;
        ConversationsAdapter adapter = (ConversationsAdapter) listView.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            SDialogue item = adapter.getItem(i);
            if (item != null && item.isSelected()) {
                item.setSelected(false);
                item.setBlocked(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects the selected rows; with none, no dialog appears. The counters are set before
     * confirming. On OK each chat is removed as the comment below describes, and selection mode
     * ends at once while server calls finish later. Example: 2 private chats and 1 public group
     * give a total of 3. The group counts at once, the others as the server replies.
     */
    public void deleteSelected() {
        if (listView == null) return;
        ConversationsAdapter adapter = (ConversationsAdapter) listView.getAdapter();
        if (adapter == null) {
            return;
        }
        final List toDelete = new ArrayList();
        for (int i = 0; i < adapter.getCount(); i++) {
            SDialogue item = adapter.getItem(i);
            if (item != null && item.isSelected()) {
                toDelete.add(item);
            }
        }
        if (toDelete.isEmpty()) {
            return;
        }
        completedDeletes = 0;
        totalDeletes = toDelete.size();
        // The "[[[n]]]" placeholder in the localised text is replaced by the count, for example 3.
        Utils.showConfirmDialog(getString(R.string.DELETE_CHAT), getString(R.string.DELETE_N_CHATS).replace("[[[n]]]", String.valueOf(toDelete.size())) + "?", true, hostActivity, new CustomCallback() {
            @Override
            public void onProgress(Object j) {
                super.onProgress(j);
                Utils.showProgress(hostActivity);
                for (SDialogue chat : (List<SDialogue>) toDelete) {
                    int chatScore = chat.getPrivate();
                    boolean isPrivate = chatScore == 1;
                    // Private chats are left through the server silently. public 1 groups are only
                    // blocked locally and counted at once. Other groups are left through the
                    // server.
                    if (isPrivate) {
                        exitPrivateChat(chat, true, new CustomCallback() {
                            @Override
                            public void onProgress(Object j) {
                                onDeleteStepDone();
                            }
                        });
                    } else if (chat.getPublic() == 1) {
                        dbHelper.blockDialogue(chat.getDialogueId(), currentUser.getObjectId());
                        onDeleteStepDone();
                    } else {
                        exitGroupChat(chat, new CustomCallback() {
                            @Override
                            public void onProgress(Object j) {
                                onDeleteStepDone();
                            }
                        });
                    }
                }
                setSelectionMode(false);
                notifySliderSelection();
            }
        });
    }

    /**
     * Acts only while this fragment is the visible one. The handled ids include those added by the
     * context menu listener: 1 hide, 2 exit group, 4 delete, 5 favourite toggle and 20 cancel. It
     * returns true for any id once the row is read without an exception.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean itemSelected = false;
        if (getUserVisibleHint()) {
            final AdapterView.AdapterContextMenuInfo toDelete = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
            int menuItemIndex = menuItem.getItemId();
            int idx = toDelete.position;
            needsReload = true;
            try {
                final SDialogue dialogue = (SDialogue) listView.getItemAtPosition(idx);
                switch (menuItemIndex) {
                    case 2:
                        // Exit applies only to group chats (private 0). public 0 asks to leave
                        // through the server; any other public value just hides the chat.
                        if (dialogue.getPrivate() == 0) {
                            if (dialogue.getPublic() == 0) {
                                Utils.confirmExitGroup(dialogue.getDisplayName(), dialogue.getDialogueId(), hostActivity, this);
                            } else {
                                hideDialogueChoice(dialogue);
                            }
                        }
                        break;
                    case 1:
                        hideDialogueChoice(dialogue);
                        break;
                    case 5:
                        // The favourite change runs on a worker thread and ends with a reload,
                        // which posts its own UI work.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // favourite 1 means the chat is already a favourite. When the last
                                // favourite is removed the All tab is selected, because
                                // filterDialogues hides the faves tab once none remain.
                                if (dialogue.getFavourite() == 1) {
                                    FavoritesRepository.getInstance().removeFavorite(dialogue.getDialogueId(), currentUser.getObjectId());
                                    if (dbHelper.getFavouriteIds(currentUser.getObjectId()).isEmpty()) {
                                        hostActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                selectAllTab();
                                            }
                                        });
                                    }
                                } else {
                                    FavoritesRepository.getInstance().addFavorite(dialogue.getDialogueId(), currentUser.getObjectId());
                                }
                                reloadDialogues();
                            }
                        });
                        thread.start();
                        break;
                    case 6:
                        // select
                        if (hostActivity instanceof MainSliderActivity) {
                            ((MainSliderActivity) hostActivity).toggleSelectionMode();
                        }
                        needsReload = true;
                        break;
                    case 4:
                        // delete
                        confirmDeleteChat(dialogue);
                        break;
                    case 20:
                        // cancel
                        break;
                }

                itemSelected = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return itemSelected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        darkTheme = ExtensionsKt.isDarkTheme();
        if (darkTheme) hideSuperpower();
        viewReady = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.new_chat);
        item.setVisible(true);

        MenuItem itemR = menu.findItem(R.id.topchatssearch);
        itemR.setVisible(false);

        MenuItem itemRR = menu.findItem(R.id.contactSearch);
        itemRR.setVisible(false);

        MenuItem itemRRR = menu.findItem(R.id.createGroupChat);
        itemRRR.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_main, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSuperpower(); // Hide if showing
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (listView != null) {
                listView.setSelection(0);
            }
            currentUser = Utils.getCurrentUser();
            loadAvatar();
            applyThemeColors();
            needsReload = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("chat.anti.DIAL_UPDATE");
            filter.addAction("chat.anti.DIAL_POP_LOCAL");
            filter.addAction("chat.anti.BAN_SCREEN");
            ContextCompat.registerReceiver(requireContext(), dialogUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            setUserVisibleHint(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dialogues != null && !dialogues.isEmpty()) {
            List chatIds = new ArrayList();
            for (SDialogue d : (List<SDialogue>) dialogues) {
                chatIds.add(d.getDialogueId());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            hostActivity.unregisterReceiver(dialogUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View root, Bundle saved) {
        hostActivity = getActivity();
        appContext = hostActivity.getApplicationContext();
        dbHelper = DBHelper.getInstance(hostActivity);
        pendingDialogues = new ArrayList();
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeDialogues);
        superpowerAvatar = (ImageView) root.findViewById(R.id.superpower_avatar);
        superpowerLayout = (RelativeLayout) root.findViewById(R.id.superpower_layout);
        deleteFab = (FloatingActionButton) root.findViewById(R.id.floatingDeleteButton);
        allTab = (TextView) root.findViewById(R.id.select_all);
        groupsTab = (TextView) root.findViewById(R.id.select_groups);
        privatesTab = (TextView) root.findViewById(R.id.select_privates);
        favesTab = (TextView) root.findViewById(R.id.select_favs);

        // Dark theme uses white tab text with a gray tint on every tab.
        if (darkTheme) {
            allTab.setTextColor(getResources().getColor(R.color.white));
            groupsTab.setTextColor(getResources().getColor(R.color.white));
            privatesTab.setTextColor(getResources().getColor(R.color.white));
            favesTab.setTextColor(getResources().getColor(R.color.white));
            allTab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
            groupsTab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
            privatesTab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
            favesTab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
        }

        buttonsLayout = (LinearLayout) root.findViewById(R.id.buttons_layout);

        viewReady = true;
        deleteFab.setOnClickListener(v -> onDeleteFabClick(v));
        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllTab();
                scheduleRestoreScroll();
            }
        });
        groupsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGroupsTab();
                scheduleRestoreScroll();
            }
        });
        privatesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrivatesTab();
                scheduleRestoreScroll();
            }
        });
        favesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFavesTab();
                scheduleRestoreScroll();
            }
        });
        // A long press on Favourites asks to clear every favourite. It clears them in the database
        // on a worker thread, then selects All and reloads on the UI thread. Returning false
        // leaves the long press unconsumed, so the ordinary click still fires on release.
        favesTab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog ad = new AlertDialog.Builder(hostActivity).create();
                ad.setTitle(getString(R.string.CLEAR_ALL) + "?");
                ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUser != null) {
                            Thread deleteThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    dbHelper.unfavouriteAll(currentUser.getObjectId());
                                    hostActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectAllTab();
                                            needsReload = true;
                                            reloadDialogues();
                                        }
                                    });
                                }
                            });
                            deleteThread.start();
                        }
                    }
                });
                ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                try {
                    ad.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // Long-pressing a tab asks to mark the chats under that tab's label as read.
        allTab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                confirmMarkAsRead(hostActivity.getString(R.string.CHATS_ALL));
                return false;
            }
        });
        groupsTab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                confirmMarkAsRead(hostActivity.getString(R.string.CHATS_GROUP));
                return false;
            }
        });
        privatesTab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                confirmMarkAsRead(hostActivity.getString(R.string.CHATS_PRIVATE));
                return false;
            }
        });
        currentUser = Utils.getCurrentUser();
        if (currentUser == null) {
            logoutAndReturnToLogin();
        } else {
            superpowerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentUser != null) {
                        Intent seeProf = new Intent(hostActivity, ProfileView.class);
                        seeProf.putExtra("userId", currentUser.getObjectId());
                        seeProf.putExtra("avatar", avatarId);
                        startActivity(seeProf);
                    }
                }
            });
            loadAvatar();
            // Find a list view so we can attach an adapter to it.
            listView = getListView();
            // A pull sets swipeRefreshing so the remote fetch keeps the spinner visible.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefreshing = true;
                    needsReload = true;
                    onDialogueUpdate();
                }
            });
            // Each tap first resets the delete button. In selection mode, rows with limit 0 toggle
            // their selection and others ignore the tap. Otherwise rows whose dialogueId contains
            // the FIND_MORE_CHATS or START_A_CHAT labels open the slider's featured or contacts
            // screens, and every other row opens the chat.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view1, int position, long id) {
                    SDialogue dialogue = (SDialogue) listView.getItemAtPosition(position);

                    String userId = dialogue.getDialogueId();
                    updateSliderFab();
                    MainSliderActivity slider = null;
                    if (hostActivity instanceof MainSliderActivity) {
                        slider = (MainSliderActivity) hostActivity;
                    }
                    if (selectionMode) {
                        if (dialogue.getLimit() != 0) {
                        } else {
                            dialogue.setSelected(!dialogue.isSelected());
                            if (listView != null) {
                                ConversationsAdapter adapter = (ConversationsAdapter) listView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            return;
                        }
                    } else if (userId != null) {
                        if (userId.contains(hostActivity.getString(R.string.FIND_MORE_CHATS))) {
                            if (slider != null) slider.showFeatured();
                        } else if (userId.contains(hostActivity.getString(R.string.START_A_CHAT))) {
                            if (slider != null) slider.showContacts();
                        } else {
                            Utils.openDialogue(dialogue, hostActivity);
                        }
                    }
                }
            });
            registerForContextMenu(listView);
            // Rows whose guestId contains either placeholder label get no menu. Every other row
            // gets Hide, Favourite/Unfavourite and Cancel, plus Exit for groups or Delete for
            // private chats.
            listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    needsReload = false;
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    SDialogue dialogue = (SDialogue) listView.getItemAtPosition(info.position);
                    String url = dialogue.getGuestId();
                    if (url != null && (url.contains(hostActivity.getString(R.string.FIND_MORE_CHATS)) || url.contains(hostActivity.getString(R.string.START_A_CHAT)))) {
                        return;
                    } else {
                        menu.setHeaderIcon(R.mipmap.logo);
                        boolean isPrivate = dialogue.getPrivate() == 1;
                        menu.setHeaderTitle(Utils.toSpannable(Utils.getChatTitle(dialogue.getFounderId(), dialogue.getFounderName(), isPrivate, dialogue.getDisplayName(), currentUser.getObjectId())));
                        menu.add(1, 1, 1, hostActivity.getString(R.string.HIDE_CHAT));
                        // private 0 (group) offers exit and private 1 offers delete; any other
                        // value gets neither.
                        if (dialogue.getPrivate() == 0) {
                            menu.add(1, 2, 2, hostActivity.getString(R.string.EXIT_GROUP));
                        } else if (dialogue.getPrivate() == 1) {
                            menu.add(1, 4, 4, hostActivity.getString(R.string.DELETE_ALERT));
                        }

                        int isFave = dialogue.getFavourite();
                        // favourite 0 shows Favourite; any other value shows Unfavourite.
                        String txt = hostActivity.getString(R.string.UNFAVOURITE);
                        if (isFave == 0) {
                            txt = hostActivity.getString(R.string.FAVOURITE);
                        }
                        menu.add(1, 5, 5, txt);

                        menu.add(1, 20, 20, hostActivity.getString(R.string.CANCEL));
                    }
                }
            });

            // Scrolling shows the superpower panel through one callback and hides it through the
            // other.
            ScrollObserver observer = new ScrollObserver(() -> showSuperpowerOnScroll(), () -> hideSuperpowerOnScroll());
            observer.observeScrollAway(listView);
            applyThemeColors();
            // The first filter is set here. The list itself fills later, when a reload triggered
            // by onResume or the visible hint publishes dialogues.
            selectAllTab();
        }
    }

    /**
     * Reads from the adapter's getFilteredDialogues. clearSelections and deleteSelected walk
     * getItem instead.
     */
    public List getSelectedDialogues() {
        List result = new ArrayList();
        if (listView != null) {
            ConversationsAdapter adapter = (ConversationsAdapter) listView.getAdapter();
            if (adapter != null) {
                for (SDialogue d : (List<SDialogue>) adapter.getFilteredDialogues()) {
                    if (d.isSelected()) {
                        result.add(d);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Hides the floating delete button and asks the slider to rebuild its options menu. It does
     * nothing for a non-slider host.
     */
    public void updateSliderFab() {
        if (hostActivity instanceof MainSliderActivity) {
            deleteFab.hide();
            ((MainSliderActivity) hostActivity).updateOptionsMenu();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (currentUser != null) {
            if (isVisibleToUser) {
                needsReload = true;
                swipeRefreshing = false;
                if (viewReady) {
                    applyThemeColors();
                    FlurryAgent.logEvent("Chats_DidAppear");
                    if (!Utils.getAppName().equals("lite")) {
                        onDialogueUpdate();
                    }
                    maybeShowSuperpower();
                }
            } else {
                selectionMode = false;
            }
        }
    }

    /**
     * Saves the given list to the database for the fragment's user, then reloads. Both fields must
     * be set before run, and it runs on whatever thread executes it.
     */
    static class DialogueSaveTask implements Runnable {
        @Override
        public void run() {
            fragment.dbHelper.saveDialogues(dialogues, fragment.currentUser.getObjectId(), false, true);
            fragment.reloadDialogues();
        }

        MainFragment fragment;
        List dialogues;
    }

    /**
     * Starts fetchRemoteDialogues for the given fragment. The fragment field must be set first,
     * and the fetch's early steps run on the calling thread.
     */
    static class FetchRemoteTask implements Runnable {
        @Override
        public void run() {
            fragment.fetchRemoteDialogues();
        }

        MainFragment fragment;
    }
}
