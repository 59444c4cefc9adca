/*
 * First registration screen, where a user picks a username that a backend cloud function checks
 * for availability. Typing is debounced, with an animated "checking" status, and only an
 * "available" answer enables Continue, which opens RegTwo. The screen also offers email and Google
 * signup. Google sign-in first tries to log in to an existing account, falls back to registering,
 * and then completes signup and jumps to RegThree. On resume, stored preferences can send
 * returning users to a forced login, the main screen or the login screen. The fields
 * checkingUsername, animationGeneration and last_text_change_time are shared by the text watcher,
 * the delayed check and the status animation.
 */
package chat.anti.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import chat.anti.InitializeHelper;
import chat.anti.RemoteConfigManager;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.GoogleSignInHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.LoginHelper;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.RegistrationHelper;
import chat.anti.helpers.UrlHelper;
import chat.anti.helpers.Utils;
import chat.anti.helpers.abtest.NewDesignTest;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.SProfile;
import chat.anti.objects.SignupMethod;
import chat.anti.repositories.PrefsRepository;
import chat.anti.repositories.prefs.main.IMainPrefsManager;
import chat.anti.usecases.DoNeedToShowEULA;
import chat.anti.usecases.RequestEULA;

import com.antiland.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class RegOne extends BaseDesignActivity {

    private EditText u_field;
    private TextView available_status;
    private Button continue_btn;

    private DBHelper dbHelper;

    /**
     * Read from the launching intent in onNewIntent and forwarded unchanged to RegTwo and
     * RegThree.
     */
    private boolean retention_notification;
    /**
     * Count of dialogue notifications, read only when the screen was opened from a retention
     * notification and otherwise left at 0; forwarded with the flag above.
     */
    private int notificationCount;

    private ConstraintLayout signupSelector;
    private Button googleSignupButton;
    private GoogleSignInHelper googleSignInHelper;

    /**
     * Set only by enableContinue and disableContinue; proceedWithUsername does nothing while it is
     * false, so Enter or Done cannot bypass a disabled button.
     */
    private boolean canContinue;

    /**
     * Wall-clock milliseconds of the latest edit; a delayed check runs only if no newer edit came
     * within the last second.
     */
    private long last_text_change_time;
    /**
     * True while a username check is pending; the dot animation keeps going only while it is true,
     * and every status method clears it.
     */
    private boolean checkingUsername = false;

    /**
     * Number of dots shown on the next animation tick, cycling 0 to 4.
     */
    private int dotCount = 0;

    /**
     * Bumped by startCheckingAnimation; a running dot loop stops once its captured value no longer
     * matches, so at most one loop updates the label.
     */
    private int animationGeneration = 0;

    /**
     * Filled by completeSignup and passed to Utils.saveDevice by handlePendingReferral.
     */
    private ParseUser currentUser;

    /**
     * When true, the next initScreen call only clears it and returns, which skips the routing for
     * one onResume.
     */
    private boolean skipInit = false;

    /**
     * Empty until the asynchronous IP lookup in onCreate delivers a value; handlePendingReferral
     * picks saveDevice or registerIpAddress based on whether it was filled.
     */
    private String pendingReferral = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_one);

        // Hides the soft keyboard on entry; failures are only printed so layout setup continues.
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Utils.logFlurryEvent("first screen (enter username)", this);

        dbHelper = DBHelper.getInstance(this);

        googleSignInHelper = new GoogleSignInHelper(this);

        u_field = findViewById(R.id.username_field);
        available_status = findViewById(R.id.username_available_status);
        TextView loginbtn = findViewById(R.id.loginbtn);
        continue_btn = findViewById(R.id.continue_btn);

        ScrollView content = findViewById(R.id.content);

        TextView regPolicyText = findViewById(R.id.regPolicy);

        signupSelector = findViewById(R.id.signupSelector);
        Button signupEmailBtn = findViewById(R.id.signupEmailBtn);
        googleSignupButton = findViewById(R.id.signupGoogleBtn);
        Button goToLoginBtn = findViewById(R.id.goToLoginBtn);

        regPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openPrivacyPolicy(RegOne.this);
            }
        });

        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedWithUsername();
            }
        });

        // Debuggable builds force enabled on and initialized off, so the unsupported check below
        // passes through the enabled flag.
        if (Utils.isDebuggable(getApplicationContext())) {
            InitializeHelper.enabled = true;
            InitializeHelper.initialized = false;
        }
        // When the app is neither initialized nor enabled, the unsupported message replaces the
        // content and setup stops here. Login buttons, the text watcher and the intent handling
        // are then never wired.
        if (!InitializeHelper.initialized && !InitializeHelper.enabled) {
            try {
                TextView unsupported = findViewById(R.id.unsupportedText);
                unsupported.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        loginbtn.setText(loginbtn.getText().toString() + " " + getString(R.string.LOGIN));
        loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogin(false);
            }
        });
        goToLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogin(false);
            }
        });

        u_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Handles a hardware Enter key on key-down, or the keyboard Done action. Returning
                // false leaves the event unconsumed.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                    proceedWithUsername();
                }
                return false;
            }
        });

        // Email signup prefills a random name only when the field is empty; setting that text
        // fires the watcher below, which schedules its availability check. The selector is then
        // hidden.
        signupEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillRandomUsername();
                setSignupMethod(SignupMethod.Login);
            }
        });

        setupGoogleSignupButton();

        // Must run before the user leaves the screen so that a copied profile link is stored as
        // the referral code.
        saveClipboardUrl();

        u_field.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Normalized with trim and lowercase, the same way proceedWithUsername and
                    // checkUsername read the field.
                    String username = s.toString().trim().toLowerCase();
                    last_text_change_time = new Date().getTime();
                    checkingUsername = false;
                    // Every edit disables Continue; only a later "available" answer enables it
                    // again.
                    disableContinue();
                    // Only 3 to 29 characters after trimming are checked; shorter input just hides
                    // the status, and 30 or more shows the too-long error.
                    if (username.length() > 2 && username.length() < 30) {
                        if (!checkingUsername) {
                            startCheckingAnimation();
                        }
                        checkingUsername = true;
                        // Check the username only once typing has paused for a second
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (new Date().getTime() - last_text_change_time >= 1000) {
                                    if (checkingUsername) {
                                        KUtilsKt.logWithTag("text change, checking username", "reg_one_usrn");
                                        checkUsername();
                                    }
                                }
                            }
                        }, 1010);
                    } else {
                        hideUsernameStatus();
                        if (username.length() >= 30) {
                            showUsernameTooLong();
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

        // Continue starts disabled until a check succeeds.
        disableContinue();

        // Routes the launch intent through the same extras handling used for intents delivered
        // later.
        onNewIntent(getIntent());
        available_status.setVisibility(View.INVISIBLE);

        // The callback stores the IP for handlePendingReferral; until it returns, pendingReferral
        // stays empty.
        KUtilsKt.loadIpAddress(this, (ip) -> {
            pendingReferral = ip;
            return null;
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Both extras default to false, so an intent without them logs the plain
        // "oldregfix_reg_one" event.
        boolean regProblems = intent.getBooleanExtra("reg_problems", false);
        retention_notification = intent.getBooleanExtra("retention_notification", false);

        // The trouble dialog needs both flags; a retention notification alone only resets state
        // and logs.
        if (retention_notification && regProblems) {
            showRegistrationTroubleDialog();
        }

        if (retention_notification) {
            PrefsRepository.getInstance().resetRetentionNotificationUnregistered();
            // The count becomes part of the event name, so a count of 3 logs
            // "oldregfix_reg_one_from_retnot_3".
            int temp_not_no = PrefsRepository.getInstance().getDialogueNotifications();
            notificationCount = temp_not_no;
            AnalyticsHelper.logEvent("oldregfix_reg_one_from_retnot_" + temp_not_no, RegOne.this);

        } else {
            AnalyticsHelper.logEvent("oldregfix_reg_one", RegOne.this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here and set again in onResume, so the markers reflect this screen only while it
        // is in the foreground.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    private void proceedWithUsername() {
        if (!canContinue) {
            return;
        }

        String username = u_field.getText().toString().toLowerCase().trim();

        // With two or more stored accounts, a username not among them goes to login instead of
        // registration. For example, accounts ["a","b"] and the name "c" open LoginActivity with
        // the main-account extra. A single stored account or a known name continues normally.
        List<String> arr = PrefsRepository.getInstance().getAccounts();
        if (arr != null && !arr.isEmpty()) {
            if (!arr.contains(username) && arr.size() >= 2) {
                openLogin(true);
                return;
            }
        }

        // The passed flag is one of the inputs initScreen uses to decide whether to offer
        // finishing registration.
        PrefsRepository.getInstance().setPassedRegOne(true);
        Utils.logFlurryEvent("finished first screen (username)", RegOne.this);

        Intent intent = new Intent(RegOne.this, RegTwo.class);
        intent.putExtra("username", username);
        intent.putExtra("retention_notification", retention_notification);
        intent.putExtra("notificationCount", notificationCount);
        startActivity(intent);
    }

    private void logInWithCredentials(String username, String password) {
        ParseUser currentUser = Utils.getCurrentUser();
        // After complete registration a fresh login always runs; before it, the stored session
        // user is reused when present, and a login happens only when there is none.
        boolean shouldLogInManually = !PrefsRepository.getInstance().isRegistrationComplete()
                ? currentUser == null
                : true;

        if (shouldLogInManually) {
            ParseUser.logInInBackground(username.toLowerCase(), password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    // A missing object means the credentials are wrong and shows the invalid-login
                    // dialog; other errors go to the generic handler. The progress is hidden in
                    // every case.
                    if (e == null) {
                        handleLoggedInUser(user);
                    } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        Utils.showInvalidLoginDialog(RegOne.this);
                    } else {
                        Utils.handleParseError(e, RegOne.this);
                    }

                    Utils.hideProgress(RegOne.this);
                }
            });
        } else {
            handleLoggedInUser(currentUser);
        }
    }

    private void loginWithGoogleToken(String token) {
        // Registration path, used when the Google login finds no session or fails. A response
        // without a session token ends silently here.
        googleSignInHelper.registerWithGoogle(token, new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object response) {
                String sessionToken = googleSignInHelper.getSessionToken(response);
                if (sessionToken == null || sessionToken.isEmpty()) {
                    return null;
                }

                ParseUser.becomeInBackground(sessionToken, new LogInCallback() {
                    @Override
                    public void done(@Nullable ParseUser parseUser, @Nullable ParseException parseException) {
                        if (parseException == null) {
                            // Signup completes only once the PubNub connection reports progress,
                            // so RegThree opens after the realtime channel is marked initialized.
                            PubNubHelper.connect(RegOne.this, new CustomCallback() {
                                @Override
                                public void onProgress(@Nullable Object progress) {
                                    PubNubHelper.initialized = true;
                                    PrefsRepository.getInstance().setSignupMethod(SignupMethod.Google);
                                    Utils.hideProgress(RegOne.this);
                                    AnalyticsHelper.logEvent("user_created_with_Google", RegOne.this);
                                    completeSignup(Utils.getCurrentUser(), parseUser.getUsername());
                                }
                            });
                        } else {
                            Utils.hideProgress(RegOne.this);
                            Utils.handleParseError(parseException, RegOne.this);
                        }
                    }
                });
                return null;
            }
        });
    }

    private void goToRegThree(String username) {
        Utils.hideKeyboard(this);

        // Resets the SMS counter and stores the username with an empty password. It then marks
        // step two passed and records the account, so later starts treat it as a known account.
        PrefsRepository.getInstance().setSentSms(0);
        PrefsRepository.getInstance().setUsername(username);
        PrefsRepository.getInstance().setPassword("");
        PrefsRepository.getInstance().setPassedRegTwo(true);
        PrefsRepository.getInstance().addAccount(username);

        if (Utils.shouldSync) {
            dbHelper.refreshPrefsTimestamp(this);
        }
        Intent intent = new Intent(RegOne.this, RegThree.class);
        // CLEAR_TOP plus finish removes this screen, so Back from RegThree does not return to
        // username entry.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("retention_notification", retention_notification);
        intent.putExtra("notificationCount", notificationCount);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }

    private void handleLoggedInUser(ParseUser loggedInUser) {
        Utils.setCurrentUser(loggedInUser, RegOne.this);
        PrefsRepository.getInstance().setPassedRegSix(true);
        PrefsRepository.getInstance().setForceAutoLogin(false);

        if (Utils.shouldSync) {
            PrefsRepository.getInstance().setContactsSaved(false);
            dbHelper.refreshPrefsTimestamp(RegOne.this);
        }

        final ParseUser user = loggedInUser;

        // Runs off the main thread; deleting before adding leaves one local row for the user's id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dbHelper.deleteUser(user.getObjectId());
                    dbHelper.addUser(user.getObjectId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void goToMainScreen(String username, String password) {
        // The main screen is opened and this activity finished before the credentials login
        // starts, so the login result is handled after navigation.
        PrefsRepository.getInstance().setLoggedIn(true);

        Intent intent = new Intent(RegOne.this, MainSliderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();

        try {
            logInWithCredentials(username, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkUsername() {
        try {
            KUtilsKt.logWithTag("checking username", "reg_one_usrn");
            String username = u_field.getText().toString().toLowerCase().trim();
            // Names failing the local format rule never reach the server and show the format error
            // at once.
            if (Utils.isValidUsername(username)) {
                HashMap<String, String> data = new HashMap<>();
                data.put("username", username);
                data.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
                data.put("androidFlavor", Utils.getAppName());
                ParseCloud.callFunctionInBackground("checkUsername", data, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        // Drops the answer when the field changed while the request was in flight,
                        // so a late reply for an old name cannot enable Continue.
                        if (!username.equals(u_field.getText().toString().toLowerCase().trim())) {
                            return;
                        }
                        if (e == null) {

                            // Only string answers are read, and "taken" is tested before
                            // "available".
                            if (o instanceof String) {
                                String answer = o.toString();

                                if (answer.contains("taken")) {
                                    KUtilsKt.logWithTag("username taken", "reg_one_usrn");
                                    showUsernameTaken();
                                } else if (answer.contains("available")) {
                                    KUtilsKt.logWithTag("username available", "reg_one_usrn");
                                    showUsernameAvailable();
                                }

                            }
                        } else {
                            String message = e.getMessage();
                            // A server error hides the status and leaves Continue disabled,
                            // because the edit that led here already disabled it.
                            hideUsernameStatus();
                            Utils.handleParseError(e, RegOne.this);
                        }
                    }
                });

            } else {
                showFormatError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showStatusMessage(RegOne.this, getString(R.string.ERROR_TRY_LATER), 3);
        }
    }

    private void showRegistrationTroubleDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegOne.this);

        // The dialog cannot be dismissed by Back or an outside tap; the user must pick OK or the
        // help button, which opens an email to support.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setIcon(R.mipmap.logo);

        alertDialogBuilder.setTitle(getString(R.string.TROUBLE_REGISTERING));
        alertDialogBuilder
                .setMessage(getString(R.string.TROUBLE_REGISTERING_MSG))
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                })
                .setNegativeButton(getString(R.string.GET_HELP), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        Utils.sendEmail("support@app.example", RegOne.this);
                    }
                });
        // Showing is wrapped in a try, so a failure to show is only printed.
        try {
            alertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openLogin(boolean resetOnBack) {
        Intent loginIntent = new Intent(RegOne.this, LoginActivity.class);
        // The extra is set only when resetOnBack is true; the result comes back through
        // onActivityResult under the same request code 4291.
        if (resetOnBack) {
            loginIntent.putExtra("stick_to_mainacc", true);
        }
        startActivityForResult(loginIntent, 4291);
    }

    /**
     * Returns the first clip item's text, or an empty string when there is no clipboard service,
     * no clip, no text, or any exception.
     */
    private String readClipboardText() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String str = "";
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                if (item.getText() != null) {
                    str = item.getText().toString();
                }
            }
            return str;
        } catch (Exception e) {
            return "";
        }
    }

    private void saveClipboardUrl() {
        try {
            String clipboardText = readClipboardText();
            if (clipboardText.isEmpty()) {
                return;
            }
            // Only text that UrlHelper accepts as a profile URL becomes the referral code; other
            // clipboard text is ignored.
            if (UrlHelper.INSTANCE.isProfileUrl(clipboardText)) {
                PrefsRepository.getInstance().setReferralCode(clipboardText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handlePendingReferral() {
        // Once the IP lookup has delivered, the device is saved with that value and the signed-up
        // user; otherwise the IP registration is left to Utils.
        if (!pendingReferral.isEmpty()) {
            Utils.saveDevice(pendingReferral, this, currentUser);
        } else {
            Utils.registerIpAddress(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A login_back result arms skipInit, so the onResume that follows the return from login
        // does not rerun the routing.
        if (requestCode == 4291 && resultCode == RESULT_OK) {
            boolean loginBack = resultData.getBooleanExtra("login_back", false);
            if (loginBack) {
                KUtilsKt.logWithTag("login back", "reg_one_usrn");
                skipInit = true;
            }
        }

        // Results for request code 1111 are parsed as a Google sign-in and handled below.
        if (requestCode == 1111) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(resultData);
            handleGoogleSignInResult(task);
        }
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when sign-in failed; that case is handled in the catch
            // below.
            GoogleSignInAccount acc = task.getResult(ApiException.class);
            String token = acc.getIdToken();
            LoginHelper loginHelper = new LoginHelper(this);

            // Without an ID token there is nothing to send to the backend, so an error message is
            // shown instead.
            if (token == null) {
                Utils.showStatusMessage(RegOne.this, getString(R.string.ERROR_TRY_LATER), 2);
                return;
            }

            // Tries the existing-account login first. A backend error or a missing session token
            // falls back to registration with the same token.
            googleSignInHelper.loginWithGoogle(token, new Function2<Object, ParseException, Unit>() {
                @Override
                public Unit invoke(Object response, ParseException exception) {
                    if (exception == null) {
                        String sessionToken = googleSignInHelper.getSessionToken(response);
                        if (sessionToken == null) {
                            loginWithGoogleToken(token);
                            return null;
                        }

                        ParseUser.becomeInBackground(sessionToken, new LogInCallback() {
                            @Override
                            public void done(@Nullable ParseUser parseUser, @Nullable ParseException e) {
                                if (e == null) {
                                    // An existing account is recorded as a Google signup and
                                    // handed to LoginHelper with an empty password.
                                    PrefsRepository.getInstance().setSignupMethod(SignupMethod.Google);
                                    loginHelper.handleLogin(parseUser, parseUser.getUsername(), "");
                                } else {
                                    Utils.hideProgress(RegOne.this);
                                    Utils.handleParseError(e, RegOne.this);
                                }
                            }
                        });
                    } else {
                        loginWithGoogleToken(token);
                    }
                    return null;
                }
            });
        } catch (ApiException e) {
            int code = e.getStatusCode();
            // sign-in cancelled by the user
            if (code == 12501) {
                return;
            }

            // Other failures show a generic message, and the status code is logged to Crashlytics
            // along with the exception.
            Utils.showStatusMessage(RegOne.this, "Error", 2);
            FirebaseCrashlytics.getInstance().log("Error google signup code: " + code);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // While the signup selector is hidden, Back brings it back instead of leaving the screen.
        if (signupSelector.getVisibility() == View.GONE) {
            signupSelector.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        KUtilsKt.logWithTag("onResume", "reg_one_usrn");

        // Routing runs on resume, so it also reacts after returning from other screens; skipInit
        // limits when it actually runs.
        initScreen();

        Utils.currentScreen = "register1";
        Utils.screenVisible = true;

    }

    private void initScreen() {
        KUtilsKt.logWithTag("init(), skipInit: " + skipInit, "reg_one_usrn");

        // The flag is cleared before returning, so exactly one resume is skipped.
        if (skipInit) {
            skipInit = false;
            return;
        }

        // Arms the skip so the resume after a screen opened by this routing does not route again.
        skipInit = true;

        PrefsRepository repository = PrefsRepository.getInstance();
        boolean autologin = repository.isAutologin();
        String username = repository.getUsername();
        String password = repository.getPassword();

        boolean passedRegOne = repository.isPassedRegOne();
        boolean passedRegTwo = repository.isPassedRegTwo();
        boolean passedRegFour = repository.isPassedRegFour();
        boolean passedRegFive = repository.isPassedRegFive();
        boolean registrationComplete = repository.isRegistrationComplete();

        boolean passedRegThree = repository.isPassedRegThree();
        SignupMethod signupMethod = repository.getSignupMethod();

        // Offering to finish registration needs a stored username and password, registration
        // steps one and two passed, and not all three of steps four, five and six.
        boolean offer = !username.isEmpty() && !password.isEmpty()
                && passedRegOne && passedRegTwo
                && !(passedRegFour && passedRegFive && registrationComplete);

        // This branch returns after opening the forced login.
        if (offer) {
            // Example: username "x", password "p", steps one and two passed, step four passed but
            // step five not, so the forced login opens.
            Utils.openForcedLogin(this);
            return;
        } else if (signupMethod == SignupMethod.Google) {
            // Google sign-in
            Intent intent = new Intent(RegOne.this, MainSliderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        } else if (!username.isEmpty() && !password.isEmpty()) {
            // A stored username and password with autologin set skip straight to the main screen;
            // without autologin they resume incomplete registration unless steps four, five and six
            // are all passed.
            if (autologin) {
                // go to main
                goToMainScreen(username, password);
                return;
            } else if (!(passedRegFour && passedRegFive && registrationComplete)) {
                Utils.openForcedLogin(this);
                return;
            }
        }

        // Reached when a username is stored but the branches above did not route, for example an
        // empty password; the login screen then opens without the main-account extra.
        if (!username.isEmpty()) {
            openLogin(false);
        }

    }

    private void fillRandomUsername() {
        // Leaves any typed name alone; the generated name fires the text watcher, which starts the
        // debounced check.
        if (u_field != null && u_field.getText().toString().isEmpty()) {
            KUtilsKt.logWithTag("setting random username after init", "reg_one_usrn");
            String username = RegistrationHelper.generateRandomName();
            u_field.setText(username);
        }
    }

    public void animateCheckingDots() {
        // Captured so that this loop stops once a newer animation starts.
        final int generation = animationGeneration;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (checkingUsername && generation == animationGeneration) {
                    available_status.setVisibility(View.VISIBLE);
                    available_status.setTextColor(getResources().getColor(R.color.gray));
                    String checking = getString(R.string.CHECKING);
                    // Every 400 ms the label shows 0, 1, 2 and 3 dots; at 4 the counter resets and
                    // that tick shows no dots. The label then shows none again before counting up.
                    if (dotCount < 4) {
                        for (int i = 0; i < dotCount; i++) {
                            checking = checking + ".";
                        }
                        dotCount++;
                    } else {
                        dotCount = 0;
                    }
                    available_status.setText(checking);
                    if (checkingUsername) {
                        animateCheckingDots();
                    }
                }
            }
        }, 400);
    }

    public void startCheckingAnimation() {
        // Bumping the generation stops any loop still scheduled from an earlier edit before the
        // new one starts.
        animationGeneration++;
        dotCount = 0;
        animateCheckingDots();
    }

    public void hideUsernameStatus() {
        // Clearing the flag also stops the dot loop on its next tick.
        checkingUsername = false;
        KUtilsKt.logWithTag("stop animation, hide status", "reg_one_usrn");
        available_status.setVisibility(View.INVISIBLE);

    }

    public void showFormatError() {
        checkingUsername = false;
        available_status.setVisibility(View.VISIBLE);
        String answer = getString(R.string.USERNAME_FORMAT_ERROR);
        available_status.setText(answer);
        available_status.setTextColor(getResources().getColor(R.color.red));

        // A format error keeps Continue disabled until a later check succeeds.
        disableContinue();
    }

    public void showUsernameAvailable() {
        checkingUsername = false;
        available_status.setVisibility(View.VISIBLE);
        String answer = getString(R.string.USERNAME_AVAILABLE);
        available_status.setText(answer);
        available_status.setTextColor(getResources().getColor(R.color.light_green));

        // The only place that enables Continue, so proceeding always follows a server "available"
        // answer for the current text.
        enableContinue();
    }

    public void showUsernameTaken() {
        checkingUsername = false;
        available_status.setVisibility(View.VISIBLE);
        String answer = getString(R.string.USERNAME_TAKEN);
        available_status.setText(answer);
        available_status.setTextColor(getResources().getColor(R.color.red));

        disableContinue();

        // A taken name also opens the suggestion dialog.
        AnalyticsHelper.logEvent("oldregfix_username_taken", RegOne.this);

        KUtilsKt.logWithTag("suggesting new usernames", "reg_one_usrn");
        suggestUsernames();
    }

    public void showUsernameTooLong() {
        checkingUsername = false;
        available_status.setVisibility(View.VISIBLE);
        String answer = getString(R.string.USERNAME_TOO_LONG);
        available_status.setText(answer);
        available_status.setTextColor(getResources().getColor(R.color.red));

        // Reached for input of 30 or more characters, which never goes to the server.
        disableContinue();

    }

    public void disableContinue() {
        canContinue = false;
        continue_btn.setEnabled(false);
        // Disabled and enabled states differ only in the gray or green background; the text stays
        // white.
        continue_btn.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_gray));
        continue_btn.setTextColor(getResources().getColor(R.color.white));
    }

    public void enableContinue() {
        canContinue = true;
        continue_btn.setEnabled(true);
        continue_btn.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_green));
        continue_btn.setTextColor(getResources().getColor(R.color.white));
    }

    private void suggestUsernames() {
        if (u_field != null) {
            String letMeChoose = getString(R.string.LET_ME_CHOOSE);
            // Four random names plus the let-me-choose entry. Picking that entry clears the field;
            // any other pick fills it in and checks it at once, while the text watcher also
            // schedules its own delayed check.
            List<String> suggestions = new ArrayList<>();
            suggestions.add(RegistrationHelper.generateRandomName() );
            suggestions.add(RegistrationHelper.generateRandomName() );
            suggestions.add(RegistrationHelper.generateRandomName() );
            suggestions.add(RegistrationHelper.generateRandomName() );
            suggestions.add(letMeChoose);

            Utils.showLinksDialog(suggestions, getString(R.string.USERNAME_TAKEN), getString(R.string.USERNAME_TAKEN_MESSAGE),RegOne.this,new CustomCallback(){
                @Override
                public void onProgress( Object progress) {
                    super.onProgress(progress);
                    if (progress instanceof String ) {
                        String value = progress.toString();

                        if (value.equals(letMeChoose)) {
                            u_field.setText("");
                        } else {
                            u_field.setText(value);
                            checkUsername();
                        }
                    }
                }
            });


        }
    }

    private void setupGoogleSignupButton() {
        try {
            RemoteConfigManager remoteConfig = RemoteConfigManager.getSharedInstance();
            // The button is hidden when Google Play services are unavailable, remote config is
            // missing, or Google sign-in is disabled in remote config.
            if (!KUtilsKt.isGooglePlayAvailable(this) || remoteConfig == null || remoteConfig.isGoogleSignInEnabled() == false) {
                googleSignupButton.setVisibility(View.GONE);
                return;
            }

            googleSignupButton.setVisibility(View.VISIBLE);

            googleSignupButton.setOnClickListener(v -> {
                // When remote config asks for the EULA on login and it still needs showing,
                // sign-in starts only after acceptance; declining does nothing.
                if (remoteConfig.shouldShowEulaOnLogin() && DoNeedToShowEULA.shouldShow()) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("call_reason", "EULA on GoogleSignIn");
                    AnalyticsHelper.logEventWithParams("EULA_request", params, this);

                    RequestEULA.show(
                            this,
                            () -> {
                                googleSignInHelper.startSignIn();
                                return Unit.INSTANCE;
                            },
                            () -> {
                                return Unit.INSTANCE;
                            }
                    );
                } else {
                    googleSignInHelper.startSignIn();
                }
            });
        } catch (Exception e) {
            // Any setup failure hides the button, so a half-configured button is never shown.
            e.printStackTrace();
            googleSignupButton.setVisibility(View.GONE);
        }
    }

    private void setSignupMethod(SignupMethod method) {
        PrefsRepository.getInstance().setSignupMethod(method);
        // Hiding the selector shows the username form; onBackPressed makes it visible again.
        signupSelector.setVisibility(View.GONE);
    }

    private void completeSignup(ParseUser loggedInUser, String username) {
        Utils.setCurrentUser(loggedInUser, RegOne.this);
        currentUser = Utils.getCurrentUser();
        NewDesignTest.logDesignTesterEvent(this);
        if (currentUser != null) {
            NewDesignTest.setDesignTesterUserProperty(this, currentUser.getObjectId());
        }
        IMainPrefsManager preferences = PrefsRepository.getInstance();

        // The country code is stored unless it is null, empty or "NO CODE".
        String storedReferral = Utils.countryCode;

        if (storedReferral != null && !storedReferral.isEmpty() && !storedReferral.equals("NO CODE")) {
            preferences.setCountry(storedReferral);
        }

        handlePendingReferral();

        SProfile profile = Utils.profileFromUser(currentUser);
        // A new account's profile is saved locally with karma set to 0.
        profile.setKarma(0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.saveProfileAsync(profile, currentUser.getObjectId());
            }
        }).start();

        // Navigation happens before the local user row is refreshed; that refresh runs on its own
        // thread and replaces any existing row for the id.
        goToRegThree(username);

        new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.deleteUser(currentUser.getObjectId());
                dbHelper.addUser(currentUser.getObjectId());
            }
        }).start();
    }

}
