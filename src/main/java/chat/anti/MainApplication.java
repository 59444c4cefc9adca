/*
 * Starts the app process: onCreate runs the helper and library setup in a fixed order, reports the
 * current Parse user's id to Crashlytics and Firebase Analytics, and requests the remote Parse
 * config in the background, whose successful arrival triggers an accessories update check. It also
 * exposes shared static state (app context, asset repository, domain) and builds the per-session
 * message bus on demand, using one coroutine scope for every bus it creates.
 */
package chat.anti;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import chat.anti.di.Domain;
import chat.anti.di.DomainImpl;
import chat.anti.helpers.AccessoriesCoordStorageManager;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.EmulatorHelper;
import chat.anti.helpers.JavaCoroutinesHelper;
import chat.anti.helpers.RetentionNotificationHelper;
import chat.anti.helpers.Utils;
import chat.anti.helpers.assets.AssetRepository;
import chat.anti.helpers.delegates.AppUsageSessionObserverDelegate;
import chat.anti.messagebus.AntiMessageBus;
import chat.anti.repositories.PrefsRepository;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Timer;
import java.util.TimerTask;

public class MainApplication extends Application {
    public static AssetRepository assetRepository;
    public static Domain domain;

    /**
     * The static initializer's object is replaced as soon as the framework constructs the real
     * application, because every constructor call assigns itself here.
     */
    private static MainApplication instance = new MainApplication();

    /**
     * A single scope, created at class load, is passed to every message bus this class creates.
     */
    private static final JavaCoroutinesHelper coroutinesHelper = new JavaCoroutinesHelper();

    private Timer timer;
    private TimerTask timerTask;

    public MainApplication() {
        instance = this;
    }

    /**
     * Written only by the timer thread; it stays false until startDelayTimer has run and
     * delayMillis (2000 ms) have passed.
     */
    public boolean delayElapsed;
    private final long delayMillis = 2000L;

    public static Context getAppContext() {
        return MainApplication.instance;
    }

    // Creates the message bus for the logged-in user's session if none exists yet.
    public static AntiMessageBus getMessageBus(Activity activity) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null)
            return null;
        // The bus is looked up again after creation, so null comes back if the lookup still fails,
        // or if there is no user or session token.
        if (AntiMessageBus.forActivity(activity) == null) {
            String sessionToken = currentUser.getSessionToken();
            if (sessionToken == null)
                return null;
            AntiMessageBus.getOrCreate(MainApplication.instance, sessionToken, coroutinesHelper.getScope());
        }
        return AntiMessageBus.forActivity(activity);
    }

    // Starts the logged-in user's services on each main-screen resume: the message bus of the session.
    public static void initServices(Activity activity) {
        getMessageBus(activity);
    }

    // Called after the logged-in user changes: the crash and analytics reports carry the new user id.
    public void refreshState() {
        reportUserId();
    }

    private void reportUserId() {
        ParseObject currentUser = ParseUser.getCurrentUser();
        if (currentUser == null)
            return;
        // A user without an object id has nothing to report, so both SDKs keep their previous id.
        if (currentUser.getObjectId() != null) {
            FirebaseCrashlytics.getInstance().setUserId(currentUser.getObjectId());
            FirebaseAnalytics.getInstance(this).setUserId(currentUser.getObjectId());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    // Sets delayElapsed once the delay has passed.
    public void startDelayTimer() {
            // The task runs once, after delayMillis, on the Timer's own background thread.
            this.timer = new Timer();
            this.timerTask = new TimerTask() {
                @Override
                public void run() {
                    delayElapsed = true;
                }
            };
            timer.schedule(timerTask, delayMillis);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new AppUsageSessionObserverDelegate());
        PrefsRepository.getInstance().setTheme(getString(com.antiland.R.string.THEME_TOGGLE_DARK));
        // Each step sits in its own try block, so a failure is only printed and the later steps
        // still run.
        try {
            // The flag is cleared before initialize below runs, so that call already sees it.
            if (EmulatorHelper.isEmulator(this)) {
                InitializeHelper.enabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            InitializeHelper.initialize(this);
            // Shares the try block with initialize, so it is skipped if initialize throws.
            ParseUser.enableRevocableSessionInBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            reportUserId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike the steps above, everything from here on is unguarded, so an exception stops
        // onCreate.
        Utils.init(this);
        Utils.appInitialized = true;
        PrefsRepository.getInstance().clearMainData();

        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(final ParseConfig config, ParseException e) {
                // A failed fetch is ignored, so no accessories update check runs until a later
                // fetch succeeds.
                if (e == null) {
                    onConfigFetched(MainApplication.this);
                }
            }
        });
        RetentionNotificationHelper.getInstallCheckTime(this);
        AnalyticsHelper.init(this);
        assetRepository = new AssetRepository(this);
        // domain stays null until this init finishes, so code reading it earlier gets null.
        DomainImpl.init(this);
        domain = DomainImpl.getDomain();
    }

    static void onConfigFetched(MainApplication instance) {
        instance.refreshAccessories();
    }

    private void refreshAccessories() {
        // A missing androidAccsFileVersion key is read as 0.
        new AccessoriesCoordStorageManager(this).checkForUpdates(ParseConfig.getCurrentConfig().getInt("androidAccsFileVersion", 0));
    }
}
