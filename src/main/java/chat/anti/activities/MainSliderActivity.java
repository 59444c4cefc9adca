/*
 * Runs the app's main screen, a three-page pager of featured chats, messages and contacts. The
 * pages are driven either by action-bar tabs or, when ExtensionsKt.isRedesign() is true, by a
 * bottom menu and a row of top icons. onCreate checks the login and asks Utils to load the current
 * user; onUserLoaded then runs setupMainScreen, which builds the pager, search bar and tabs and
 * passes the launch intent through onNewIntent for deep links. Alongside this the activity syncs
 * billing, schedules delayed purchase and ban checks, subscribes to messaging topics and listens
 * for finish and bring-to-front broadcasts. The current page is shared through the static
 * Utils.currentPage and the support level through InitializeHelper flags, and fragments call back
 * into the public selection and refresh methods.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import chat.anti.InitializeHelper;
import chat.anti.MainApplication;
import chat.anti.RemoteConfigManager;
import chat.anti.activities.debugmenu.DebugMenuActivity;
import chat.anti.adapters.FragmentAdapter;
import chat.anti.fragments.MainFragment;
import chat.anti.fragments.SingleContactPickerFragment;
import chat.anti.fragments.TopChatsFragment;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.AsyncMethodsKt;
import chat.anti.helpers.BlockHelperKt;
import chat.anti.helpers.BottomMenuController;
import chat.anti.helpers.BottomMenuItem;
import chat.anti.helpers.ChatHeadHelper;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.FirebaseHelper;
import chat.anti.helpers.GoogleBillingWrapper;
import chat.anti.helpers.HereNowHelper;
import chat.anti.helpers.JavaCoroutinesHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.MainActivityNavigationHelper;
import chat.anti.helpers.NonSwipeableViewPager;
import chat.anti.helpers.NotificationHelperKt;
import chat.anti.helpers.PlayStorePriceHelperKt;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.PurchaseLogChecker;
import chat.anti.helpers.StickerHelper;
import chat.anti.helpers.UrlHelper;
import chat.anti.helpers.Utils;
import chat.anti.helpers.VersionChecker;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Gift;
import chat.anti.objects.LastBanInfo;
import chat.anti.objects.SDate;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.objects.wrappers.Expiring;
import chat.anti.objects.wrappers.ParseUserWrapper;
import chat.anti.objects.wrappers.UncertainResult;
import chat.anti.repositories.PrefsRepository;
import chat.anti.repositories.favorites.FavoritesRepository;
import chat.anti.settings.SettingsActivity;
import chat.anti.usecases.DoNeedToShowEULA;
import chat.anti.usecases.RequestEULA;
import chat.anti.usecases.getuser.GetCurrentUserUseCase;
import chat.anti.usecases.rate.ShellShowAppRateInMainUseCase;
import chat.anti.views.RateAppBottomSheetDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.antiland.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class MainSliderActivity extends BaseDesignActivity implements UserCallback {

  /**
   * Holds the three pages: index 0 is featured chats, 1 is messages and 2 is contacts, matching
   * showFeatured, showChats and showContacts.
   */
  private NonSwipeableViewPager pager;
  private ActionBar actionBar;
  /**
   * Created only in the supported branch of setupMainScreen, so it is null before the user loads
   * or on an unsupported device; refreshCurrentFragment, refreshFriends and toggleSelectionMode
   * check for that null.
   */
  private FragmentAdapter fragmentAdapter;
  private RelativeLayout searchFrame;
  /**
   * Clearing this field in hideSearchBar also fires the TextWatcher that setupMainScreen attaches
   * to it.
   */
  public EditText searchField;
  private ImageView searchButton, newChatIcon, deleteIcon, searchIcon, helpIcon;
  private TextView selectedChatsText;
  private Menu menu;
  /**
   * Set when syncPurchases starts verifying an expired VIP subscription and not cleared anywhere
   * here, so that verification runs at most once per activity instance.
   */
  private boolean vipRenewalPending = false;
  private ParseUser user;
  /**
   * Comes from the firstLogin intent extra; handleFirstLogin opens the user's own profile when it
   * is true and a profile is already stored.
   */
  private boolean firstLogin = false;
  /**
   * Comes from the from_login_success extra and is only written into the push log line in
   * initMessagingServices.
   */
  private boolean fromLoginSuccess = false;
  /**
   * Whether the messages list is in multi-select mode; toggleSelectionMode flips it,
   * clearSelectionMode and the back button clear it, and the value is pushed into
   * MainFragment.setSelectionMode.
   */
  public boolean selectionModeFlag = false;
  private GoogleBillingWrapper bw;
  /**
   * Read from the retention_notification extra; here it only chooses which analytics event
   * onNewIntent logs after a registration, with notificationCount appended to that event name.
   */
  private boolean selectionMode;
  private int notificationCount;
  /**
   * Set from the from_reg extra; it triggers trackPasswordRegistration once the user is known and
   * the after-registration analytics in onNewIntent.
   */
  private boolean fromReg = false;
  private ConstraintLayout anotherVersionLayout;
  private FrameLayout closeButton;
  private FrameLayout openLinkButton;
  private MainActivityNavigationHelper navigationHelper;
  /**
   * False selects the tabbed layout with the action bar; true selects the _r layout, hides the
   * action bar and uses the top icons and BottomMenuController in place of tabs.
   */
  private final boolean stealthMode = ExtensionsKt.isRedesign();
  private BottomMenuController bottomMenu;
  private final JavaCoroutinesHelper coroutinesHelper = new JavaCoroutinesHelper();
  private DBHelper dbHelper;
  /**
   * Last time of last search action
   */
  private long lastSearchTime;
  /**
   * Debounce flag used with lastSearchTime: each top-chats keystroke sets it, and the delayed
   * runnable that actually runs a search clears it, so only one queued runnable searches.
   */
  private boolean searchInProgress;
  /**
   * Cached from PrefsRepository in onCreate and refreshed in onResume under full support;
   * handleFirstLogin uses it to choose between profile setup and the profile view.
   */
  private boolean hasProfile;

  /**
   * Handles the two actions added in registerActionReceiver: the finish action closes this
   * activity and the bring-to-front action switches to the messages page. Any exception, including
   * the NullPointerException a null action causes in the string switch, is caught and printed.
   */
  BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        switch (intent.getAction()) {
          case "chat.anti.FINISH_MSACTIVITY":
          finish();
          break;
          case "chat.anti.BRING_MF_TOFRONT":
          showChats();
          break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme has to be applied before super.onCreate and setContentView so the inflated views
    // pick it up; each layout mode gets its own theme.
    if (!stealthMode) {
        this.setTheme(R.style.StealthyTheme);
    } else {
        this.setTheme(R.style.StealthyThemeNoActionBar);
    }
    super.onCreate(savedInstanceState);

    // UI
    if (!stealthMode) {
        setContentView(R.layout.activity_mainslideractivity);
    } else {
        setContentView(R.layout.activity_mainslideractivity_r);
    }
    actionBar = getSupportActionBar();
    // The redesigned layout has its own top bar, so the action bar is hidden if the theme still
    // supplies one.
    if (actionBar != null && stealthMode) {
        actionBar.hide();
    }
    pager = (NonSwipeableViewPager) findViewById(R.id.pager);
    // Swiping between pages is turned on here only for the classic layout; in the redesign pages
    // change through the bottom menu.
    if (!stealthMode) {
        pager.setSwipeEnabled(true);
    }
    firstLogin = getIntent().getBooleanExtra("firstLogin", false);
    fromLoginSuccess = getIntent().getBooleanExtra("from_login_success", false);
    fromReg = getIntent().getBooleanExtra("from_reg", false);
    // Login state is read before any view work that depends on a user, and is checked a few lines
    // below.
    boolean isLoggedIn = PrefsRepository.getInstance().isLoggedIn();
    dbHelper = DBHelper.getInstance(getApplicationContext());
    selectionMode = getIntent().getBooleanExtra("retention_notification", false);
    notificationCount = getIntent().getIntExtra("notificationCount", 0);
    // The stored profile flag is cached now because handleFirstLogin reads it during
    // setupMainScreen, which may run before onResume refreshes it.
    hasProfile = PrefsRepository.getInstance().hasProfile();

    anotherVersionLayout = findViewById(R.id.clAnotherVersionLink);
    closeButton = findViewById(R.id.flCloseButton);
    openLinkButton = findViewById(R.id.flOpenLinkButton);

    // Without a stored login the app restarts at the login screen and the rest of onCreate,
    // including the launch counter, is skipped.
    if (!isLoggedIn) {
        Utils.restartToLogin(this);
        return;
    }
    PrefsRepository.getInstance().incrementLaunch();

    // User
    if (user == null) {
        // On a new activity user is still null here, so the user is loaded through Utils with this
        // activity as the UserCallback; onUserLoaded then stores the user, tracks registration and
        // calls setupMainScreen.
        Utils.loadCurrentUser(this);
    } else {
        if (fromReg) {
            // Target event
            trackPasswordRegistration();
        }

        setupMainScreen();
    }

    // These steps run whether or not the user has loaded yet: the installation link, the broadcast
    // receiver, the main background tasks and the two delayed purchase jobs at 10 and 20 seconds.
    Utils.linkInstallationToUser(this);
    registerActionReceiver();
    KUtilsKt.initMainTasks();
    fetchMyPurchasesDelayed();
    schedulePurchaseCheck();

    // Stickers
    if (isLoggedIn && user != null) {
        // Stickers are fetched here only when a user is already held at this point in onCreate.
        StickerHelper.fetchStickers(this);
    }

    // Billing callbacks
    GoogleBillingWrapper.BillingServiceCallbacks callback = new GoogleBillingWrapper.BillingServiceCallbacks() {
      @Override
      public void onBillingReady(BillingResult billingResult) {
        // Once billing is ready, Play Store prices load and syncPurchases reconciles subscriptions
        // and one-time purchases; without billing only a status message appears and no purchase
        // sync happens.
        super.onBillingReady(billingResult);
        PlayStorePriceHelperKt.loadPrices(MainSliderActivity.this, bw);
        syncPurchases();
      }

      @Override
      public void onBillingNotReady() {
        Utils.showStatusMessage(MainSliderActivity.this, "No Google Billing available", -1);
      }
    };
    bw = new GoogleBillingWrapper(MainApplication.getAppContext(), callback);

    // Saves the user's favorites and, when that finishes, onFavoritesReady broadcasts a dialogue
    // refresh; the lambda returns null to satisfy the Kotlin callback type.
    FavoritesRepository.getInstance().saveUserFavorites(user, () -> {
        this.onFavoritesReady();
        return null;
    });

    if (stealthMode) {
      // The navigation helper exists only in the redesign, so restoreNavigation returns
      // immediately in the classic layout.
      this.navigationHelper = new MainActivityNavigationHelper(this);
    }

    NotificationHelperKt.initNotifications(this);

    // The ban check runs 3 seconds after creation, off the critical startup path; checkBanStatus
    // may then show the rate-app sheet.
    AsyncMethodsKt.postDelayed(MainSliderActivity.this, 3000, new Function0<Unit>() {
      @Override
      public Unit invoke() {
        checkBanStatus();
        return null;
      }
    });

    if (stealthMode) {
      // The top icons and bottom menu exist only in the redesigned layout, so their views are
      // bound only in that mode.
      bindTopMenuViews();
    }
  }

  /**
   * Called from onResume in the redesign to return to the page the navigation helper saved
   * earlier.
   */
  private void restoreNavigation() {
    MainActivityNavigationHelper helper = this.navigationHelper;
    if (helper == null) {
      return;
    }
    // Nothing changes when the saved page matches Utils.currentPage; otherwise the saved number is
    // read and then cleared, so the restore happens only once.
    if (!helper.hasFragmentChanged(Utils.currentPage)) {
      return;
    }
    int lastPage = helper.getSavedFragmentNumber();
    helper.clearSavedFragment();

    // Saved values 0, 1 and 2 map to featured, messages and contacts; any other value leaves the
    // page unchanged, although the saved value has already been cleared.
    switch (lastPage) {
      case 0:
        this.showFeatured();
        break;
      case 1:
        this.showChats();
        break;
      case 2:
        this.showContacts();
        break;
    }
  }

  private void showIntroIfNeeded() {
    boolean introSeen = PrefsRepository.getInstance().isIntroSeen();
    // The intro activity opens on top of the main screen until PrefsRepository records that it has
    // been seen.
    if (!introSeen) {
      Intent introIntent = new Intent(this, Intro.class);
      startActivity(introIntent);
    }
  }

  private void checkAppMigration() {
    try {
      String pubPackage = ParseConfig.getCurrentConfig().getString("package");
      String pvtPackage = ParseConfig.getCurrentConfig().getString("package1");

      // A migration dialog appears when the remote config names a non-empty package other than
      // com.antiland. Because this runs on every resume, the dialog comes back each time; config
      // errors are printed and ignored.
      if (pubPackage != null && !pubPackage.isEmpty() && !"com.antiland".equals(pubPackage)) {
        // Migration found
        showMigrationDialog(pubPackage);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Takes the current user from Utils and starts messaging; with no user it does nothing.
   */
  private void loadCurrentUser() {
    user = Utils.getCurrentUser();
    if (user == null) {
      return;
    }

    // A user who already has a pvtChannelId needs no upgrade, so messaging starts with the private
    // channel marked ready.
    if (user.has("pvtChannelId")) {
      // No need for upgrade
      PubNubHelper.privateChannelReady = true;
      initMessagingServices();
    } else {
      // Need for upgrade
      Utils.showConfirmDialog(null, getString(R.string.PROFILE_UPGRADE), true, this, new CustomCallback() {
        @Override
        public void onSuccess(Object object) {
          PubNubHelper.privateChannelReady = false;
          initMessagingServices();
        }

        @Override
        public void onProgress(Object object) {
          PubNubHelper.upgradeProfile(MainSliderActivity.this, new CustomCallback() {
            @Override
            public void onProgress(Object result) {
              PubNubHelper.privateChannelReady = true;
              initMessagingServices();
            }
          });
        }
      });
    }
  }

  private void schedulePurchaseCheck() {
    // The Handler is created on the thread running onCreate, so the purchase log check runs there
    // after 20 seconds, with the activity as context.
    Handler h5 = new Handler();
    h5.postDelayed(new Runnable() {
      @Override
      public void run() {
        PurchaseLogChecker.check(MainSliderActivity.this);
      }
    }, 20000);
  }

  private void handleFirstLogin() {
    // Marks the main screen as opened before deciding which follow-up screen, if any, to show.
    PrefsRepository pr = PrefsRepository.getInstance();
    pr.setMainOpened(true);

    // Without a stored profile, a user who lacks the female field is sent to profile setup, and
    // one who has it sees nothing extra; with a stored profile, only a first login opens the
    // user's own profile with avatar and firstLogin extras.
    if (!hasProfile) {
        if (user != null && !user.has("female")) {
            // User got incomplete profile
            Utils.openProfileSetup(this);
        }
    } else if (firstLogin) {
        // Profile already complete
        Intent i5 = new Intent(this, ProfileView.class);
        i5.putExtra("userId", user.getObjectId());
        i5.putExtra("avatar", user.getInt("avatar"));
        i5.putExtra("firstLogin", firstLogin);
        startActivity(i5);
    }
  }

  /**
   * Classic layout only: wires the pager and the action-bar tabs to each other so that swipes and
   * taps stay in step.
   */
  private void setupTabs() {
    actionBar = getSupportActionBar();
    if (actionBar != null) {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i1) {
        // do nothing
      }

      @Override
      public void onPageSelected(int i) {
        // Landing on page 0 or 1 closes any open search bar, so an open search carries over only
        // when moving to contacts.
        if (i == 0 || i == 1) {
          hideSearchBar();
        }

        actionBar.setSelectedNavigationItem(i);
        // Utils.currentPage is what search, filtering and hideSearchBar use to find the active
        // fragment, so it has to follow every swipe.
        Utils.currentPage = i;
      }

      @Override
      public void onPageScrollStateChanged(int i) {
        // do nothing
      }
    });
    pager.setEnabled(true);

    // ACTION BAR TABS
    String featured = getString(R.string.FEATURED_CHATS);
    String chats = getString(R.string.MESSAGES);
    String contacts = getString(R.string.CONTACTS);
    // Tab titles are cut to at most 15 characters each so that all three fit in the tab strip.
    chats = Utils.ellipsize(chats, 15);
    featured = Utils.ellipsize(featured, 15);
    contacts = Utils.ellipsize(contacts, 15);
    // Selecting and reselecting both move the pager, so tapping the tab already shown still hides
    // the search bar on pages 0 and 1.
    ActionBar.TabListener listener = new ActionBar.TabListener() {
      @Override
      public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        selectTab(tab);
      }

      @Override
      public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // do nothing
      }

      @Override
      public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        selectTab(tab);
      }
    };
    actionBar.addTab(actionBar.newTab().setText(featured).setTabListener(listener));
    actionBar.addTab(actionBar.newTab().setText(chats).setTabListener(listener));
    actionBar.addTab(actionBar.newTab().setText(contacts).setTabListener(listener));
    // With three tabs added above, this always starts on the messages tab.
    if (actionBar.getTabCount() > 1) {
        actionBar.setSelectedNavigationItem(1);
    }
  }

  /**
   * Runs from onCreateOptionsMenu, including after invalidateOptionsMenu, so every rebuild starts
   * with the delete button and selection count hidden.
   */
  private void setupOptionsMenu(Menu menu) {
    try {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main_slider_menu, menu);
      this.menu = menu;
      // The menu reference is kept so updateSelectionCount and hideSelectionCount can change these
      // items later; both check it for null first.
      MenuItem deleteButton = menu.findItem(R.id.chat_delete_button);
      deleteButton.setVisible(false);
      MenuItem countItem = menu.findItem(R.id.selected_chats_count);
      countItem.setVisible(false);

      MenuItem settings = menu.findItem(R.id.settings);
      String settingsText = getResources().getString(R.string.TAB_SETTINGS);

      // An unverified email adds a (!) marker to the settings title as a hint to open settings.
      if (!Utils.isEmailVerified()) {
          settings.setTitle(settingsText + " (!)");
      } else {
          settings.setTitle(settingsText);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void unregisterActionReceiver() {
    // Unregister receiver
    try {
        // unregisterReceiver throws when the receiver was never registered, which happens when
        // registerActionReceiver returned early without full support; that exception is caught
        // here.
        unregisterReceiver(receiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The flag is reset after unregistering whether or not it succeeded.
    Utils.isMainReceiverRegistered = false;
  }

  /**
   * Closes the search UI and undoes its effects: the action bar comes back in the classic layout,
   * the query is cleared and, on the contacts page, the mates filter is reset with an empty term
   * before the keyboard hides.
   */
  private void hideSearchBar() {
    searchButton.setVisibility(View.INVISIBLE);
    searchFrame.setVisibility(View.GONE);
    if (actionBar != null && !stealthMode) {
        actionBar.show();
    }
    // Clearing the text fires the TextWatcher; for an empty term only
    // TopChatsFragment.onQueryChanged reacts, since no length check passes, so no filter or
    // delayed search runs.
    searchField.setText("");
    int currentPos = Utils.currentPage;
    Fragment fragment = fragmentAdapter.getItem(currentPos);
    if (fragment instanceof SingleContactPickerFragment) {
      SingleContactPickerFragment singleContactPickerFragment = (SingleContactPickerFragment) fragment;
      singleContactPickerFragment.filterMates("");
    }
    Utils.hideKeyboard(this);
  }

  private void bindTopMenuViews() {
    searchIcon = findViewById(R.id.topMenuSearchIcon);
    newChatIcon = findViewById(R.id.topMenuNewChatIcon);
    deleteIcon = findViewById(R.id.topMenuDeleteIcon);
    selectedChatsText = findViewById(R.id.topMenuSelectedChatsText);
    TextView topMenuTitleText = findViewById(R.id.topMenuTitleText);

    // The bottom menu reports the selected section's title through this callback, which writes it
    // into the top bar title text.
    bottomMenu = new BottomMenuController(findViewById(R.id.bottomMenuContainer), new Function1<String, Unit>() {
      @Override
      public Unit invoke(String t) {
        topMenuTitleText.setText(t);
        return null;
      }
    });

    newChatIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MainSliderActivity.this, CreateGroupActivity.class);
        startActivity(intent);
      }
    });

    // Deletes the selected chats of the page the pager shows, only when that page is a
    // MainFragment.
    deleteIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int currentPos = pager.getCurrentItem();
        Fragment fragment = fragmentAdapter.getItem(currentPos);
        if (fragment != null && fragment instanceof MainFragment) {
          ((MainFragment) fragment).deleteSelected();
        }
      }
    });

    // Each bottom menu item maps to one page: chat to messages, featured to featured chats and
    // contacts to contacts.
    bottomMenu.getChatItem().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showChats();
      }
    });
    bottomMenu.getFeaturedItem().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showFeatured();
      }
    });
    bottomMenu.getContactsItem().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showContacts();
      }
    });
  }

  private void initApplicationState() {
    // Services start only once a user is held; onResume calls this after reloading the user.
    if (user == null) {
      return;
    }

    MainApplication.initServices(this);
  }

  private void initMessagingServices() {
    if (user == null) {
      return;
    }

    // Messaging needs a user, because both topic names derive from the user's ids.
    KUtilsKt.logWithTag("initMessagingServices: from_login_success:" + fromLoginSuccess, "push_logging");

    // messaging via PubNub / Firebase
    PubNubHelper.init(this);

    String pubChannelId = user.getObjectId();
    // Falls back to the public id when there is no private channel, e.g. object id abc without
    // pvtChannelId subscribes to the topics abc-firebase and abc.
    String pvtChannelId = user.getString("pvtChannelId") == null ? pubChannelId : user.getString("pvtChannelId");
    FirebaseHelper.Companion fhc = FirebaseHelper.Companion;
    fhc.subscribeToTopic(pubChannelId + "-firebase");
    fhc.subscribeToTopic(pvtChannelId);
  }

  private Unit onFavoritesReady() {
    // Asks the dialogue list to refresh once favorites are saved; the null return stands in for
    // Kotlin's Unit.
    Utils.sendDialoguePopBroadcast(this);
    return null;
  }

  /**
   * Declining the EULA signs the user out, as the logout does, and sends them back to login.
   */
  private Unit onEulaRejected() {
    // performLogout runs on a new thread so it does not block the UI thread, and returning
    // Unit.INSTANCE lets this method act as the Kotlin reject callback.
    new Thread(() -> Utils.performLogout(this, PrefsRepository.getInstance())).start();
    return Unit.INSTANCE;
  }

  private void openTutorial() {
    // Opens the localized tutorial page in the in-app web view, the same page as the help menu
    // item.
    Utils.openWebView("https://chatapp.example/" + KUtilsKt.getNormalizedLocale() + "/tutorial", this);
  }

  /**
   * Reconciles Play billing with the server: subscriptions are acknowledged, the user is refreshed
   * and expired VIP status is re-verified; one-time gift purchases are sent to the server and
   * consumed.
   */
  private void syncPurchases() {
    bw.fetchSubscriptions(new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        // A failed query or an empty purchase list ends the subscription sync with no server call.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          return;
        }

        if (list.isEmpty()) {
          return;
        }

        List<String> syncedPurchaseIds = new ArrayList<>();
        // VIP status is read from the held user before the refresh; it decides both whether
        // purchases get acknowledged and whether onVipConfirmed is called later.
        boolean isUserVIPAlready = user.getBoolean("isVIP");
        for (Purchase googlePurchase : list) {
          // The original JSON of every subscription is collected, since these receipts are what
          // verifyPurchases sends for re-validation.
          syncedPurchaseIds.add(googlePurchase.getOriginalJson());

          // Only an unacknowledged purchase of a user already marked VIP is acknowledged here.
          if (!googlePurchase.isAcknowledged() && isUserVIPAlready) {
            bw.acknowledge(googlePurchase);
          }
        }

        // Check current VIP status, query parse
        Utils.refreshCurrentUser(MainSliderActivity.this, new CustomCallback() {
          @Override
          public void onProgress(Object object) {
            super.onProgress(object);

            // Only a ParseUser result replaces the held user; any other result leaves the fields
            // untouched.
            if (object instanceof ParseUser) {
              user = (ParseUser) object;
              Date expDate = user.getDate("vipExpDate");
              // An expiry date in the past means the subscription has lapsed server-side, so the
              // collected receipts are verified again, at most once per activity.
              if (expDate != null && expDate.before(new Date()) && !MainSliderActivity.this.vipRenewalPending) {
                // Subscription expired and no check is running yet
                MainSliderActivity.this.vipRenewalPending = true;
                Utils.verifyPurchases(MainSliderActivity.this, syncedPurchaseIds, false, true, new CustomCallback() {
                  @Override
                  public void onProgress(Object result) {
                    // After verification, a VIP user sees the super powers dialog when the counter
                    // is a multiple of 5 and it has been shown fewer than 5 times, e.g. counter 10
                    // with 2 shows qualifies, while counter 7 does not.
                    int showedPowersDialog = PrefsRepository.getInstance().getPowersDialogCounter();
                    boolean isVip = Utils.isVip(user);
                    int powersDialogShow = PrefsRepository.getInstance().getPowersDialogShowCount();
                    if (isVip) {
                      boolean needToShowSPDialog = showedPowersDialog % 5 == 0;

                      if (needToShowSPDialog && powersDialogShow < 5) {
                        showSuperPowersDialog();
                      }
                    }
                  }
                });
              }

              // Uses the VIP flag read before the refresh, not the refreshed user's.
              if (isUserVIPAlready) {
                PrefsRepository.getInstance().onVipConfirmed();
              }

              String email = user.getEmail();
              // A refreshed user with no email is sent to the RegFive screen in a cleared new
              // task, and this activity finishes.
              if (email == null || email.isEmpty()) {
                // User have no email
                Intent regIntent = new Intent(MainSliderActivity.this, RegFive.class);
                regIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(regIntent);
                finish();
              }

            }
          }
        });
      }
    });

    bw.fetchInAppPurchases(new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        // This listener does not check the response code; an empty purchase list simply ends it.
        if (purchases.isEmpty()) {
          return;
        }

        // Check for one time purchases (gifts)
        for (Purchase purchase : purchases) {
          // Purchase state 1 is the billing library's PURCHASED state; pending and unspecified
          // purchases are skipped.
          if (!(purchase.getPurchaseState() == 1)) {
            continue;
          }
          // A gift is built from the purchase's first product id together with its receipt JSON
          // and order id.
          Gift gift = new Gift(purchase.getProducts().get(0), null, null, purchase.getOriginalJson(), purchase.getOrderId(), 0);
          Utils.purchaseGift(MainSliderActivity.this, gift, new CustomCallback() {
            @Override
            public void onSuccess(Object object) {
              super.onSuccess(object);

              // In this callback onSuccess carries the server error, which is assumed to be a
              // ParseException.
              ParseException ex = (ParseException) object;
              // Code 141 is Parse's cloud script error; with the duplicate receipt message the
              // server already holds this receipt, so the purchase is consumed to free it in Play.
              if (ex.getCode() == 141 && ex.getMessage() != null && ex.getMessage().equals("duplicate receipt found")) {
                bw.consume(purchase);
              }
            }

            @Override
            public void onProgress(Object object) {
              super.onProgress(object);
              // A successful gift purchase is consumed so the same product can be bought again.
              bw.consume(purchase);
            }
          });
        }
      }
    });
  }

  private void registerActionReceiver() {
    // Without full support no receiver is registered, which is why unregisterActionReceiver
    // tolerates a missing registration.
    if (!InitializeHelper.fullSupport) {
      return;
    }

    // Marks that no dialogue is open while the main screen is in front.
    Utils.setOpenDialogue("not_dialogue");
    IntentFilter filter = new IntentFilter();
    filter.addAction("chat.anti.FINISH_MSACTIVITY");
    filter.addAction("chat.anti.BRING_MF_TOFRONT");
    // Registered as not exported, so broadcasts from other apps cannot trigger finish or page
    // changes.
    ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  private void requestEula() {
    Map<String, String> params = new HashMap<String, String>();
    params.put("call_reason", "EULA on login");
    // The request is logged with its call reason before the EULA shows.
    AnalyticsHelper.logEventWithParams("EULA_request", params, this);
    // Accepting does nothing further; rejecting logs the user out through onEulaRejected.
    RequestEULA.show(this,
            () -> Unit.INSTANCE,
            this::onEulaRejected
    );
  }

  /**
   * Fetches the last ban info and lets ShellShowAppRateInMainUseCase decide whether to show the
   * rate-app sheet.
   */
  private void checkBanStatus() {
    KUtilsKt.fetchLastBanInfo(this, new Function1<LastBanInfo, Unit>() {
      @Override
      public Unit invoke(LastBanInfo lastBanInfo) {
        // No check runs when no user is held at the time the ban info arrives.
        if (user == null) {
          return null;
        }
        Function0<UncertainResult<ParseUserWrapper>> onFetchUser = new Function0<UncertainResult<ParseUserWrapper>>() {
          @Override
          public UncertainResult<ParseUserWrapper> invoke() {
            return new GetCurrentUserUseCase().getCurrentUser();
          }
        };
        // If fetching the user turns out unauthorized, the login screen opens, this activity
        // finishes and the session and current user are cleared.
        Function0<Unit> onUnauthorized = new Function0<Unit>() {
          @Override
          public Unit invoke() {
            Intent intent = new Intent(MainSliderActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            Utils.clearSession();
            Utils.setCurrentUser(null, null);
            return Unit.INSTANCE;
          }
        };
        // Pairs the user fetch with the unauthorized handler; its fetch method is passed as a
        // function reference, so the use case decides when the fetch happens.
        Expiring<ParseUserWrapper> expiringUser = new Expiring<>(onFetchUser, onUnauthorized);

        if (ShellShowAppRateInMainUseCase.shouldShowAppRate(lastBanInfo, expiringUser::fetch)) {
          showRateAppDialog();
        }

        return Unit.INSTANCE;
      }
    });
  }

  private void showRateAppDialog() {
    // Skipping and rating each record their own flag, and rating opens the Play Store page through
    // an ACTION_VIEW intent.
    RateAppBottomSheetDialog sheetDialog = new RateAppBottomSheetDialog(this,
            new RateAppBottomSheetDialog.OnClickListener() {
              @Override
              public void onSkip() {
                PrefsRepository.getInstance().setRateSkipped(true);
              }

              @Override
              public void onRate() {
                PrefsRepository.getInstance().setAppRated(true);
                String url = Utils.getPlayStoreUrl(MainSliderActivity.this);
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(rateIntent);
              }
            }
    );
    sheetDialog.show();
    // The shown flag is saved right after show, whichever button the user later picks.
    PrefsRepository.getInstance().setRateDialogShown(true);
  }

  private void showMigrationDialog(String packageName) {
    // The dialog cannot be dismissed by back or an outside tap; its only button opens the Play
    // Store page of the given package.
    AlertDialog dialog = new AlertDialog.Builder(this).create();
    dialog.setTitle("APP MIGRATION");
    dialog.setIcon(R.mipmap.logo);
    dialog.setMessage("We are moving to a new app, this one will not be maintained anymore. Please click OK and install the new app, uninstall this one. Use your login details to log in. Please forgive us for this inconvenience.");
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Utils.openViewIntent("https://play.google.com/store/apps/details?id=" + packageName, MainSliderActivity.this);
      }
    });
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    // show is wrapped so that a failure to attach the window is printed instead of crashing
    // resume.
    try {
      dialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Offers renewal after VIP verification; without a user nothing happens.
   */
  private void showSuperPowersDialog() {
    if (user != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setIcon(R.mipmap.logo);
      builder.setTitle(getString(R.string.MY_SUPER_POWERS));
      Date expDate = user.getDate("vipExpDate");
      String date = null;
      if (expDate != null) {
        date = SDate.fromDate(expDate).getDateString();
      }

      // The message combines the expiry label with the formatted vipExpDate.
      builder.setMessage(getString(R.string.SP_EXPIRED_ON) + " " + date);

      builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });

      builder.setPositiveButton(getString(R.string.ACTIVATE_POWERS), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();

          Intent superPowersIntent = new Intent(MainSliderActivity.this, SuperPowersActivity.class);
          startActivity(superPowersIntent);
        }
      });


      // The show count is increased before showing, and syncPurchases stops offering the dialog
      // once this count reaches 5.
      PrefsRepository.getInstance().incrementPowersDialogShowCount();

      builder.show();
    }
  }

  /**
   * Moves the pager to the tab's position and closes search on pages 0 and 1, matching the
   * page-change listener.
   */
  private void selectTab(ActionBar.Tab tab) {
    int position = tab.getPosition();

    pager.setCurrentItem(position);
    if (position == 0 || position == 1) {
      hideSearchBar();
    }
  }

  /**
   * Logs the created_user_pass_reg_flow event at most once per email.
   */
  private void trackPasswordRegistration() {
    PrefsRepository pr = PrefsRepository.getInstance();
    RemoteConfigManager rm = RemoteConfigManager.getInstance();
    // With no remote config the password-registration gate is treated as off, so the general
    // registration gate decides.
    boolean eventEnabled = rm ==null ? false : rm.isPassRegEventEnabled();

    boolean shouldTrack;
    if (eventEnabled) {
      shouldTrack = pr.shouldTrackPassReg();
    } else {
      shouldTrack = pr.shouldTrackReg();
    }

    if (!shouldTrack) return;
    if (user == null) return;

    String uid = user.getObjectId();
    String email = user.getEmail();

    // Only an email not yet saved is logged, e.g. a second call for the same email returns here
    // because saveRegEmail stored it the first time.
    if (!pr.isNewRegEmail(email)) {
      return;
    }

    Map<String, String> params = new HashMap<String, String>();
    params.put("userId", uid);
    params.put("email", email);

    AnalyticsHelper.logEventWithParams("created_user_pass_reg_flow", params, this);
    pr.saveRegEmail(email);
  }

  private void flashSearchIcon() {
    // Tints the search button light blue for 200 ms as feedback for a search.
    searchButton.getBackground().setColorFilter(getResources().getColor(R.color.light_blue), PorterDuff.Mode.MULTIPLY);
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      @Override
      public void run() {
        searchButton.getBackground().clearColorFilter();
      }
    }, 200);
  }

  /**
   * Ten seconds after creation, asks the cloud function getMyPurchases for the user's purchases
   * and marks their order ids as processed in the local database.
   */
  private void fetchMyPurchasesDelayed() {
    // PURCHASE UPDATE
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      @Override
      public void run() {
        ParseCloud.callFunctionInBackground("getMyPurchases", new HashMap<String, Object>(), new FunctionCallback<Object> () {
          @Override
          public void done(Object object, ParseException e) {
            // Only a successful List result is used; errors and other result types are ignored.
            if (e == null && object instanceof List) {
              List result = (List) object;
              List<String> orderIds = new ArrayList<String>();
              for (Object obj : result) {
                try {
                  // Entries that are not maps are skipped; a map without orderId adds a null id,
                  // and a failing entry is printed and skipped.
                  if (obj instanceof HashMap) {
                    HashMap<String, String> parseHashMap = (HashMap<String, String>) obj;
                    String orderId = parseHashMap.get("orderId");
                    orderIds.add(orderId);
                  }
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
              }

              // Runs even when the list is empty, in which case an empty id list is passed.
              dbHelper.markPurchasesProcessed(orderIds);
            }
          }
        });
      }
    }, 10000);
  }

  /**
   * Static accessor that lets FriendListCallback read the activity's current user.
   */
  static ParseUser getUser(MainSliderActivity activity) {
    return activity.user;
  }

  /**
   * Scans a cloud friend-list result: each entry's friend user is compared with the current user,
   * and the first match shows the friend request dialog and stops the scan.
   */
  static class FriendListCallback implements FunctionCallback<Object> {

    MainSliderActivity activity;

    FriendListCallback(MainSliderActivity mainSliderActivity) {
      activity = mainSliderActivity;
    }

    @Override
    public void done(Object result, ParseException e) {
      // Only a non-null ArrayList result without error is scanned, and each element is expected to
      // be a ParseObject.
      if (e == null && result != null && result instanceof ArrayList) {
        List myFriends = (List) result;
        for (Object obj : myFriends) {
          ParseObject friendRecord = (ParseObject) obj;
          ParseUser friend = friendRecord.getParseUser("friend");
          if (friend.getObjectId().equals(MainSliderActivity.getUser(activity).getObjectId())) {
            Utils.showFriendRequestDialog(activity);
            return;
          }
        }
      }
    }
  }

  /**
   * Hides the selection UI in either layout; in the classic layout nothing happens until the
   * options menu exists.
   */
  public void hideSelectionCount() {
    if (!stealthMode) {
        if (menu != null) {
            MenuItem deleteButton = menu.findItem(R.id.chat_delete_button);
            deleteButton.setVisible(false);
            MenuItem countItem = menu.findItem(R.id.selected_chats_count);
            countItem.setVisible(false);
            MenuItem newChat = menu.findItem(R.id.new_chat);
            newChat.setVisible(true);
        }
    } else {
        deleteIcon.setVisibility(View.GONE);
        newChatIcon.setVisibility(View.VISIBLE);
        selectedChatsText.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the main UI once a user is known, and stops at an unsupported notice when the device
   * has neither full nor limited support.
   */
  public void setupMainScreen() {
    HereNowHelper.register(this);

    if (user != null) {
      // UPDATING
      Date now = new Date();
      // lastOpen is written only when the clock gives a valid date, and the save result is
      // ignored.
      if (KUtilsKt.isValidDate(now)) {
        user.put("lastOpen", now);
        user.saveInBackground(new SaveCallback() {
          @Override
          public void done(ParseException e) {
            // do nothing
          }
        });
      }
    }

    // A whitelisted device is promoted to full support, dropping limited support.
    if (Utils.isWhitelistedDevice(getApplicationContext())) {
        InitializeHelper.fullSupport = true;
        InitializeHelper.limitedSupport = false;
    }

    // A user whose object id equals this fixed value also gets full support.
    if (user != null && user.getObjectId().equals("ZJq45FhBGH")) {
        InitializeHelper.fullSupport = true;
    }
    // With no support level only the unsupported text appears; the pager, search and tabs are
    // never set up and fragmentAdapter stays null.
    if (!InitializeHelper.limitedSupport && !InitializeHelper.fullSupport) {
        // NOT SUPPORTED
        try {
            View upd = findViewById(R.id.unsupportedText);
            TextView updText = (TextView) upd;
            updText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    } else {
        // SUPPORTED
        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(fragmentAdapter);

        // Search Bar
        searchFrame = (RelativeLayout) findViewById(R.id.search_frame);
        searchField = (EditText) findViewById(R.id.search_field);
        ImageView hideSearch = (ImageView) findViewById(R.id.hide_search);
        searchButton = (ImageView) findViewById(R.id.search_button);
        hideSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchBar();
            }
        });

        // The search button searches top chats or filters contacts, depending on the page in
        // Utils.currentPage.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText searchText = searchField;
                String searchTermRaw = searchText.getText().toString().trim().toLowerCase();

                if (!stealthMode) {
                    flashSearchIcon();
                }

                // Terms shorter than 2 characters after trimming and lowercasing are ignored, e.g.
                // " A " becomes a and does nothing.
                if (searchTermRaw == null || searchTermRaw.length() < 2) {
                    // do nothing
                    return;
                }

                int currentPos = Utils.currentPage;
                Fragment fragment = fragmentAdapter.getItem(currentPos);
                if (fragment instanceof TopChatsFragment) {
                    TopChatsFragment topChatsFragment = (TopChatsFragment) fragment;
                    topChatsFragment.search(searchTermRaw, true);
                } else if (fragment instanceof SingleContactPickerFragment) {
                    SingleContactPickerFragment singleContactPickerFragment = (SingleContactPickerFragment) fragment;
                    singleContactPickerFragment.filterMates(searchTermRaw);
                }
            }
        });
        // Typing filters contacts right away, while top chats get a debounced server search.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String searchTermRaw = s.toString().trim().toLowerCase();
                    int currentPos = Utils.currentPage;
                    Fragment fragment = fragmentAdapter.getItem(currentPos);
                    // On contacts the filter applies from 2 characters; the debounce fields are
                    // set but no delayed search is queued for this page.
                    if (fragment instanceof SingleContactPickerFragment) {
                        SingleContactPickerFragment singleContactPickerFragment = (SingleContactPickerFragment) fragment;
                        lastSearchTime = new Date().getTime();
                        searchInProgress = true;
                        if (searchTermRaw.length() >= 2) {
                            singleContactPickerFragment.filterMates(searchTermRaw);
                        }
                    } else if (fragment instanceof TopChatsFragment) {
                        final TopChatsFragment topChatsFragment = (TopChatsFragment) fragment;
                        // Top chats see every change, and a server search is queued only for terms
                        // of 3 or more characters.
                        topChatsFragment.onQueryChanged(searchTermRaw);
                        lastSearchTime = new Date().getTime();
                        searchInProgress = true;

                        // Each keystroke resets lastSearchTime, so only the last runnable finds
                        // 1000 ms of quiet, e.g. keys at 0 and 500 ms: the first runs at 1010 ms
                        // with a 510 ms gap and skips, the second at 1510 ms with a 1010 ms gap
                        // and searches the later term.
                        if (searchTermRaw.length() > 2) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Date now = new Date();
                                    long diff = now.getTime() - lastSearchTime;
                                    if (diff >= 1000 && searchInProgress) {
                                        // Clearing the flag keeps any runnable still queued from
                                        // searching again.
                                        searchInProgress = false;
                                        topChatsFragment.search(searchTermRaw, true);
                                        if (!stealthMode) {
                                            flashSearchIcon();
                                        }
                                    }
                                }
                            }, 1010);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (!stealthMode) {
            // Tabs must exist before showChats selects navigation item 1 in the classic layout.
            setupTabs();
        }

        // Follow-up screens and the messages page come first, then the launch intent is run
        // through onNewIntent so that deep links and friend-request extras are handled like later
        // intents.
        handleFirstLogin();
        showChats();
        onNewIntent(getIntent());

        showIntroIfNeeded();

        // Blocked users are synced once the main screen is built.
        BlockHelperKt.syncBlockedUsers(this);

        // PARSE
        loadCurrentUser();

        // ANOTHER VERSION
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records when the other-version banner was dismissed, then hides it.
                PrefsRepository.getInstance().setAnotherVersionClosedAt(System.currentTimeMillis());

                anotherVersionLayout.setVisibility(View.GONE);
            }
        });
        openLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's Play Store listing.
                KUtilsKt.openPlayStoreListing(MainSliderActivity.this);
            }
        });

        // In the redesign, help opens the tutorial and the top search icon shows the search frame.
        if (stealthMode) {
            helpIcon = findViewById(R.id.topMenuHelpIcon);
            helpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTutorial();
                }
            });

            ImageView searchIcon = findViewById(R.id.topMenuSearchIcon);
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchFrame.setVisibility(View.VISIBLE);
                }
            });
        }
    }
  }

  /**
   * Uses Utils.currentPage to pick the fragment. Only MainFragment pages take it: the row at that position toggles its selection.
   */
  public void applyFragmentFilter(int filterType) {
    // Uses Utils.currentPage, not the pager's current item, to find the fragment.
    int currentPos = Utils.currentPage;
    Fragment fragment = fragmentAdapter.getItem(currentPos);
    if (fragment != null && fragment instanceof MainFragment) {
      MainFragment mf = (MainFragment) fragment;
      mf.toggleSelectionAt(filterType);
    }
  }

  /**
   * Switches to contacts and syncs the tab or bottom menu; in the redesign search shows while
   * new-chat and help hide. Any failure, such as views not bound yet, is printed.
   */
  public void showContacts() {
    try {
        pager.setCurrentItem(2);
        Utils.currentPage = 2;
        if (!stealthMode) {
            actionBar.setSelectedNavigationItem(2);
        } else {
            bottomMenu.selectItem(BottomMenuItem.Contacts);
            searchIcon.setVisibility(View.VISIBLE);
            newChatIcon.setVisibility(View.GONE);
            helpIcon.setVisibility(View.GONE);
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  /**
   * Switches to featured chats; in the redesign search and help show and new-chat keeps its
   * previous state.
   */
  public void showFeatured() {
    try {
        pager.setCurrentItem(0);
        Utils.currentPage = 0;
        if (!stealthMode) {
            actionBar.setSelectedNavigationItem(0);
        } else {
            bottomMenu.selectItem(BottomMenuItem.Featured);
            searchIcon.setVisibility(View.VISIBLE);
            helpIcon.setVisibility(View.VISIBLE);
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  /**
   * Switches to messages; in the redesign search hides and help and new-chat show.
   */
  public void showChats() {
    try {
        pager.setCurrentItem(1);
        Utils.currentPage = 1;
        if (!stealthMode) {
            actionBar.setSelectedNavigationItem(1);
        } else {
            bottomMenu.selectItem(BottomMenuItem.Chat);
            searchIcon.setVisibility(View.GONE);
            helpIcon.setVisibility(View.VISIBLE);
            newChatIcon.setVisibility(View.VISIBLE);
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  /**
   * Asks the messages fragment on the pager's current item to reload its dialogues; other pages
   * and an unbuilt screen are ignored.
   */
  public void refreshCurrentFragment() {
    if (this.fragmentAdapter == null || this.pager == null) {
      return;
    }
    int currentPos = this.pager.getCurrentItem();
    Fragment fragment = this.fragmentAdapter.getItem(currentPos);

    if (fragment instanceof MainFragment) {
      MainFragment mf = (MainFragment) fragment;
      mf.onDialogueUpdate();
    }
  }

  /**
   * Undoes updateSelectionCount: the delete button and the count hide and new-chat shows again.
   */
  public void updateOptionsMenu() {
    if (stealthMode) {
      deleteIcon.setVisibility(View.GONE);
      newChatIcon.setVisibility(View.VISIBLE);
      selectedChatsText.setVisibility(View.GONE);
    } else {
      // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, and
      // setupOptionsMenu then hides the delete button and count.
      invalidateOptionsMenu();
    }
  }

  /**
   * Reloads the mates lists when the contacts page is showing, e.g. after a request was accepted.
   */
  public void refreshFriends() {
    if (fragmentAdapter == null || pager == null) {
      return;
    }
    Fragment fragment = fragmentAdapter.getItem(pager.getCurrentItem());
    if (fragment instanceof SingleContactPickerFragment) {
      ((SingleContactPickerFragment) fragment).loadMates();
    }
  }

  /**
   * Utils.processChatsInBackground hands the stored chat ids over here, off the UI thread. On the UI
   * thread the banner of a priority run hides, the chat list reloads and the callback gets the ids.
   */
  public void chatsProcessed(final List<String> chatIds, final CustomCallback callback, final boolean priority, final boolean failed) {
    runOnUiThread(() -> {
      if (priority) {
        Utils.hideProgress(MainSliderActivity.this);
      }
      refreshCurrentFragment();
      if (callback == null) {
        return;
      }
      // A failed run goes to onFailure and any other to onSuccess, both with the same id list;
      // with a null callback only the banner hides and the list refreshes.
      if (failed) {
        callback.onFailure(chatIds);
      } else {
        callback.onSuccess(chatIds);
      }
    });
  }

  /**
   * Shows the delete control and the number of selected chats, e.g. 3 displays 3, and hides
   * new-chat; in the classic layout nothing happens before the menu exists.
   */
  public void updateSelectionCount(int count) {
    if (stealthMode) {
        deleteIcon.setVisibility(View.VISIBLE);
        newChatIcon.setVisibility(View.GONE);
        selectedChatsText.setVisibility(View.VISIBLE);
        selectedChatsText.setText(String.valueOf(count));
    } else if (menu != null) {
        MenuItem deleteButton = menu.findItem(R.id.chat_delete_button);
        deleteButton.setVisible(true);
        MenuItem countItem = menu.findItem(R.id.selected_chats_count);
        countItem.setVisible(true);
        MenuItem newChat = menu.findItem(R.id.new_chat);
        newChat.setVisible(false);
        countItem.setTitle(String.valueOf(count));
    }
  }

  public void clearSelectionMode() {
    // The flag is cleared only once the options menu exists; the fragment is not told here.
    if (menu != null) {
      this.selectionModeFlag = false;
    }
  }

  /**
   * Entering selection mode first clears old selections in the current MainFragment; in both
   * directions the new mode is then passed to that fragment.
   */
  public void toggleSelectionMode() {
    if (this.selectionModeFlag ) {
      this.selectionModeFlag = false;
    } else {
      this.selectionModeFlag = true;
      if (fragmentAdapter != null && pager != null) {
        int currentPos = pager.getCurrentItem();
        Fragment fragment = fragmentAdapter.getItem(currentPos);
        if (fragment instanceof MainFragment) {
          MainFragment mf = (MainFragment) fragment;
          mf.clearSelections();
        }
      }
    }

    if (fragmentAdapter != null && pager != null) {
      int currentPos = pager.getCurrentItem();
      Fragment fragment = fragmentAdapter.getItem(currentPos);
      if (fragment instanceof MainFragment) {
        MainFragment mf = (MainFragment) fragment;
        mf.setSelectionMode(this.selectionModeFlag);
      }
    }
  }

  @Override
  public void onUserLoaded(ParseUser user) {
    // A null user is ignored, so setupMainScreen does not run for it.
    if (user != null) {
      this.user = user;

      if (fromReg) {
      // Target event
          trackPasswordRegistration();
      }

      setupMainScreen();
    }
  }

  /**
   * Back never reaches super, so it does not finish this activity; it closes search, leaves
   * selection or returns to messages, and on messages sends the app to the home screen.
   */
  @Override
  public void onBackPressed() {
    // handle back button for each fragment
    if (pager == null) {
      return;
    }

    switch (pager.getCurrentItem()) {
      case 0:
        // On featured, back closes an open search bar, otherwise returns to messages.
        if (searchFrame != null) {
          if (searchFrame.getVisibility() == View.VISIBLE) {
            hideSearchBar();
          } else {
            showChats();
          }
        }
        break;
      case 1:
        int currentPos = pager.getCurrentItem();
        Fragment fragment = fragmentAdapter.getItem(currentPos);
        if (fragment instanceof MainFragment) {
          MainFragment mf = (MainFragment) fragment;
          // On messages, back first leaves selection mode, then clears any selected chats, and
          // only with neither does it go to the home screen.
          if (selectionModeFlag) {
            clearSelectionMode();
            mf.setSelectionMode(selectionModeFlag);
            return;
          } else if (mf.getSelectedDialogues().size() > 0) {
            mf.clearSelections();
            mf.updateSliderFab();
            return;
          }
        }
        try {
            // Starting the home launcher moves the app to the background while this activity stays
            // alive.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        break;
      case 2:
        // On contacts, back behaves like on featured, but searchFrame is not checked for null
        // here.
        if (searchFrame.getVisibility() == View.VISIBLE) {
          hideSearchBar();
        } else {
          showChats();
        }
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    setupOptionsMenu(menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // The action receiver is unregistered as the activity is destroyed.
    super.onDestroy();
    unregisterActionReceiver();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest intent.
    setIntent(intent);

    if (fromReg) {
      if (selectionMode) {
        // After registration, the event name records whether the launch came from a retention
        // notification, with the notification count appended.
        AnalyticsHelper.logEvent("oldregfix_msl_after_reg_FROM_RETNOT_" + notificationCount, this);
      } else {
        AnalyticsHelper.logEvent("oldregfix_main_activity_after_reg", this);
      }
    }

    try {
      // A friend-request intent opens contacts and, 700 ms later, the awaiting tab, giving the
      // fragment time to be ready; failures are recorded in Crashlytics.
      boolean isFriendRequest = intent.getBooleanExtra("isFriendRequest", false);
      if (isFriendRequest) {
        showContacts();
        int currentPos = pager.getCurrentItem();
        Fragment fragment = fragmentAdapter.getItem(currentPos);
        if (!(fragment instanceof SingleContactPickerFragment)) {
          return;
        }
        AsyncMethodsKt.postDelayed(MainSliderActivity.this, 700, new Function0<Unit>() {
          @Override
          public Unit invoke() {
            try {
              SingleContactPickerFragment singleContactPickerFragment = (SingleContactPickerFragment) fragment;
              singleContactPickerFragment.showAwaitingTab();
            } catch (Exception ex) {
              FirebaseCrashlytics.getInstance().log("SingleContactPickerFragment not initialized");
              FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return null;
          }
        });
        return;
      }
      // Deep links are handled only under full support.
      if (!InitializeHelper.fullSupport) {
        return;
      }

      if (intent.getData() != null) {
        // Link parsing and database lookups run on a new background thread.
        Thread task = new Thread(new Runnable() {
          @Override
          public void run() {
            // The scheme-specific part is trimmed of a leading // and a trailing /, e.g.
            // //profile/ becomes profile.
            String data = intent.getData().getSchemeSpecificPart();
            if (data != null && data.startsWith("//")) {
              data = data.substring(2, data.length());
            }
            if (data != null && data.endsWith("/")) {
              data = data.substring(0, data.length() - 1);
            }

            user = Utils.getCurrentUser();
            // The value profile opens the current user's own profile.
            if (data != null && data.equals("profile")) {
              if (user != null) {
                Intent intent = new Intent(MainSliderActivity.this, ProfileView.class);
                intent.putExtra("userId", user.getObjectId());
                MainSliderActivity.this.startActivity(intent);
              }
            } else if (data != null && !data.isEmpty() && !data.equals("open") && data.length() < 12 && user != null) {
              // Open chat
              List<SDialogue> dlgs = dbHelper.getDialoguesById(data, user.getObjectId());
              // Any other non-empty value under 12 characters except open is a dialogue id: a
              // local match opens at once, otherwise the dialogue is fetched and opened from
              // storage.
              if (dlgs != null && !dlgs.isEmpty()) {
                Utils.startConversation(dlgs.get(0), MainSliderActivity.this, true, true);
                return;
              }
              Utils.fetchDialogue(data, MainSliderActivity.this, true, new CustomCallback() {
                @Override
                public void onProgress(Object result) {
                  if (result instanceof String) {
                    Utils.openStoredDialogue((String) result, MainSliderActivity.this, false);
                  }
                }
              });
            } else if (data != null && (data.startsWith("friend_") || data.startsWith("accepted_"))) {
              // nothing
            } else if (intent.getData() != null) {
              // Because the short-id branch is tested first, values of 12 or more characters, and
              // prefixed values, fall to the URL handling here; the URL comes from the deep_link
              // extra or else the data URI itself.
              String url = null;
              Bundle extras = intent.getExtras();
              if (intent.getExtras() != null) {
                url = extras.getString("deep_link");
              }
              if (url == null) {
                Uri uri = intent.getData();
                if (uri != null) {
                  url = uri.toString();
                } else {
                  return;
                }
              }
              UrlHelper uh = UrlHelper.INSTANCE;
              // A URL with no extractable id is ignored; group URLs open a group chat, and all
              // others open a user profile.
              if (uh.extractId(url).isEmpty()) {
                return;
              } else if (uh.isGroupUrl(url)) {
                // Group open
                String groupId = uh.extractId(url);
                // A group already stored opens directly; otherwise it is fetched, and in this
                // callback onSuccess carries the failure, logged to Crashlytics.
                if (!Utils.openStoredDialogue(groupId, MainSliderActivity.this, true)) {
                  Utils.fetchDialogue(groupId, MainSliderActivity.this, true, new CustomCallback() {
                    @Override
                    public void onSuccess(Object object) {
                      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                      crashlytics.log("Unable to get group by id");
                      if (object instanceof Exception) {
                        crashlytics.recordException((Exception) object);
                      }
                      if (object instanceof String) {
                        crashlytics.log((String) object);
                      }
                    }

                    @Override
                    public void onProgress(Object result) {
                      if (result instanceof String) {
                        Utils.openStoredDialogue((String) result, MainSliderActivity.this, true);
                      }
                    }
                  });
                }
              } else {
                // User open
                CustomCallback callback = new CustomCallback() {
                  // Here too onSuccess carries the failure, which is recorded in Crashlytics as an
                  // exception.
                  @Override
                  public void onSuccess(Object object) {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("Unable to get user by id");
                    crashlytics.recordException((Exception) object);
                  }

                  @Override
                  public void onProgress(Object object) {
                    // A fetched profile opens ProfileView for that user id.
                    SProfile profile = (SProfile) object;
                    Intent intent = new Intent(MainSliderActivity.this, ProfileView.class);
                    intent.putExtra("userId", profile.getUserId());
                    MainSliderActivity.this.startActivity(intent);
                  }
                };
                Utils.fetchProfile(uh.extractId(url), MainSliderActivity.this, callback);
              }
            }
          }
        });

        task.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int id = item.getItemId();

    // Menu actions work only with full or limited support; otherwise the selection is reported as
    // not handled.
    if (InitializeHelper.fullSupport || InitializeHelper.limitedSupport) {
      Intent intent;

      switch (id) {
      case R.id.contactSearch:
        // Both search items hide the action bar, show the search frame and button and open the
        // keyboard on the query field.
        actionBar.hide();
        searchFrame.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        Utils.showKeyboard(searchField, MainSliderActivity.this);
        break;
      case R.id.topchatssearch:
        actionBar.hide();
        searchFrame.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        Utils.showKeyboard(searchField, MainSliderActivity.this);
        break;
      case R.id.profile:
        if (user != null) {
          intent = new Intent(this, ProfileView.class);
          intent.putExtra("userId", user.getObjectId());
          startActivity(intent);
          // Passing 0 and 0 opens the profile without a transition animation.
          overridePendingTransition(0, 0);
        } else {
          Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
        }
        break;
      case R.id.settings:
        intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        break;
      case R.id.createGroupChat:
        intent = new Intent(this, CreateGroupActivity.class);
        startActivity(intent);
        break;
      case R.id.new_chat:
        showContacts();
        break;
      case R.id.chat_delete_button:
        // Deletes the selected chats on the current page when it is a MainFragment.
        int currentPos = pager.getCurrentItem();
        Fragment fragment = fragmentAdapter.getItem(currentPos);
        if (fragment != null && fragment instanceof MainFragment) {
          MainFragment mf = (MainFragment) fragment;
          mf.deleteSelected();
        }
        break;
      case R.id.logout:
        Utils.confirmLogout(MainSliderActivity.this);
        break;
      case R.id.debug:
        Intent debugMenuIntent = new Intent(this, DebugMenuActivity.class);
        startActivity(debugMenuIntent);
        break;
      case R.id.help:
        String locale = KUtilsKt.getNormalizedLocale();
        String url = "https://chatapp.example/" + locale + "/tutorial";
        Utils.openWebView(url, MainSliderActivity.this);
        break;
      }

      // Handled items still return the superclass result.
      return super.onOptionsItemSelected(item);
    } else {
      return false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Marks the main screen as not visible and saves the pause time in milliseconds.
    Utils.currentScreen = "none";
    Utils.screenVisible = false;
    KUtilsKt.onMainPaused(this);
    long lastPause = new Date().getTime();
    PrefsRepository.getInstance().setLastPauseTime(lastPause);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The user is reloaded on each resume so that changes made on other screens are picked up
    // before services start.
    user = Utils.getCurrentUser();
    initApplicationState();

    boolean didUserSeeEULA = PrefsRepository.getInstance().isIntroSeen();
    RemoteConfigManager rm = RemoteConfigManager.getInstance();
    // The EULA is requested only when remote config exists and enables it, the use case says it is
    // needed and the intro has been seen.
    if (rm != null &&
        rm.isEulaEnabled() &&
        DoNeedToShowEULA.shouldShow() &&
        didUserSeeEULA
    ) {
      requestEula();
    }

    try {
      // Under full support the screen is marked as the visible main screen, the current page
      // refreshes and the app version is checked.
      if (InitializeHelper.fullSupport) {
        Utils.setOpenDialogue("not_dialogue");
        this.refreshCurrentFragment();
        VersionChecker.check(MainSliderActivity.this);
        Utils.currentScreen = "main";
        Utils.screenVisible = true;
        Utils.isMainReceiverRegistered = true;
        hasProfile = PrefsRepository.getInstance().hasProfile();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The migration check and chat head update run on every resume.
    checkAppMigration();
    ChatHeadHelper.update(this);

    if (stealthMode) {
      // In the redesign the saved page is restored and the bottom menu refreshed.
      restoreNavigation();
      if (bottomMenu != null) {
        bottomMenu.refresh();
      }
    }
  }
}
