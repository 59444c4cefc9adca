/*
 * Runs the password step of registration for the username passed in the launching intent. A text
 * watcher checks password strength and toggles passwordValid together with the Continue button.
 * Continue or the keyboard's Enter/Done key either shows the EULA first or goes straight to a
 * Parse sign-up. On success it records progress, applies referralCode, and initializes PubNub.
 * Only in PubNub's callback does onSignedUp store the profile and credentials and open RegThree.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import chat.anti.RemoteConfigManager;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.Utils;
import chat.anti.helpers.abtest.NewDesignTest;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;
import chat.anti.usecases.DoNeedToShowEULA;
import chat.anti.usecases.RequestEULA;

import com.antiland.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class RegTwo
        extends BaseDesignActivity {
    private EditText passwordField;
    private Button continueButton;
    private TextView passwordStatus;
    /**
     * Mirrors the latest strength check. onContinueClicked returns early while it is false, so the
     * Enter/Done key cannot get past a disabled button.
     */
    private boolean passwordValid;

    private String username;
    /**
     * Set from Utils.getCachedUser() in the sign-up callback before PubNub init starts, so
     * onSignedUp's background threads can read its object id.
     */
    private ParseUser user;

    private boolean retentionNotification;
    private int notificationCount;

    private DBHelper dbHelper;

    /**
     * Starts empty and is filled asynchronously in onCreate. If sign-up finishes first,
     * applyReferralCode takes the handleNoReferralCode branch.
     */
    private String referralCode = "";

    /**
     * Persists the new account into PrefsRepository, then replaces this screen with RegThree.
     * finish() removes this activity from the back stack.
     */
    private void goToNextScreen(String username, String password) {
        Utils.linkInstallationToUser(this);

        // store the new account's credentials
        PrefsRepository prefs = PrefsRepository.getInstance();
        // Resets the sent-SMS counter to 0 for the freshly created account.
        prefs.setSentSms(0);
        prefs.setUsername(username);
        prefs.setPassword(password);
        prefs.setPassedRegTwo(true);
        prefs.addAccount(username);
        if (Utils.shouldSync) {
            dbHelper.refreshPrefsTimestamp(this);
        }

        AnalyticsHelper.logEvent("user_created_with_EMAIL", this);

        Intent next = new Intent(this, RegThree.class);
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The retention extras are forwarded unchanged from this activity's own intent.
        next.putExtra("retention_notification", retentionNotification);
        next.putExtra("notificationCount", notificationCount);
        startActivity(next);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }

    /**
     * Both button states use white text; only the background (gray vs green) and passwordValid
     * differ.
     */
    private void setContinueDisabled() {
        passwordValid = false;
        continueButton.setEnabled(false);
        continueButton.setTextColor(ExtensionsKt.getColorCompat(this, R.color.white));
        continueButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_gray));
    }

    private void setContinueEnabled() {
        passwordValid = true;
        continueButton.setEnabled(true);
        continueButton.setTextColor(ExtensionsKt.getColorCompat(this, R.color.white));
        continueButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_green));
    }

    /**
     * Returns Unit so it can serve as the body of a Kotlin-style lambda passed to
     * RequestEULA.show.
     */
    private Unit signUpAfterEulaAccepted(String username, String password) {
        signUp(username, password);
        return Unit.INSTANCE;
    }

    private Unit dismissLoading() {
        // dismiss progress dialog
        Utils.hideProgress(this);
        return Unit.INSTANCE;
    }

    /**
     * Runs after PubNub init succeeds, in this order: set current user, log design test, store
     * country, save the profile with karma 0 on one thread, navigate, then reset the user's DB
     * entry on another thread.
     */
    private void onSignedUp(ParseUser user, String username, String password) {
        Utils.setCurrentUser(user, this);

        NewDesignTest.logDesignTesterEvent(this);

        if (Utils.getCurrentUser() != null) {
            NewDesignTest.setDesignTesterUserProperty(this, Utils.getCurrentUser().getObjectId());
        }

        String countryString = Utils.countryCode;
        // Stores the country only when it is non-null, non-empty and not the "NO CODE" marker.
        if (countryString != null && !countryString.isEmpty() && !countryString.equals("NO CODE") ) {
            PrefsRepository.getInstance().setCountry(countryString);
        }
        final SProfile profile = Utils.profileFromUser(this.user);
        profile.setKarma(0);
        // The profile save runs on a separate thread, and navigation does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.saveProfileAsync(profile, RegTwo.this.user.getObjectId());
            }
        }).start();

        goToNextScreen(username, password);

        // This thread is independent of the profile-save thread, so the two have no ordering
        // between them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Deleting first removes any existing entry for this id before it is added again.
                dbHelper.deleteUser(RegTwo.this.user.getObjectId());
                dbHelper.addUser(RegTwo.this.user.getObjectId());
            }
        }).start();
    }

    private void onContinueClicked() {
        if (!passwordValid) {
            return;
        }
        // Trimmed before use, so "  abc123  " is sent as "abc123". Unlike the strength check, case
        // is kept here.
        final String password = passwordField.getText().toString().trim();
        // A missing username extra means the previous step passed nothing usable. The user sees an
        // error and this screen closes instead of signing up.
        if (username == null || username.isEmpty() || password.isEmpty()) {
            Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
            finish();
            return;
        }

        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getSharedInstance();

        // The EULA is shown only when all three hold. A null RemoteConfigManager falls back to a
        // direct sign-up.
        if (DoNeedToShowEULA.shouldShow() && remoteConfigManager != null && remoteConfigManager.shouldShowEulaOnLogin()) {
            showEulaThenSignUp(username, password);
        } else {
            signUp(username, password);
        }

    }

    private void signUp(final String username, final String password) {
        // The locale code is always sent as "lang". "country" is added only when the network
        // country is non-empty, lowercased ("US" becomes "us").
        String localeHook = KUtilsKt.getLocaleCode();
        // Progress is shown here and hidden either in the PubNub callback or in the failure
        // branch.
        Utils.showProgress(this);

        final ParseUser parseUser = new ParseUser();
        parseUser.setUsername(username);
        parseUser.setPassword(password);
        String countryCode2 = Utils.getNetworkCountry(this);
        if (countryCode2!=null && !countryCode2.isEmpty()) {
            parseUser.put("country", countryCode2.toLowerCase());
        }
        parseUser.put("lang", localeHook);

        parseUser.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // save what time user signed up
                    saveSignUpTime();

                    // remember progress
                    PrefsRepository.getInstance().setRegProgress(1);

                    Utils.logFlurryEvent("finished second screen (password)", RegTwo.this);

                    // Must be assigned before applyReferralCode, which passes user to
                    // Utils.saveDevice.
                    user = Utils.getCachedUser();

                    applyReferralCode();

                    // Navigation and hiding the progress dialog both happen only when PubNub's
                    // onProgress fires.
                    PubNubHelper.init(RegTwo.this, new CustomCallback() {
                        @Override
                        public void onProgress(Object obj) {
                            PubNubHelper.initialized = true;
                            ParseUser user = Utils.getCurrentUser();
                            onSignedUp(user, username, password);
                            // dismiss progress dialog
                            Utils.hideProgress(RegTwo.this);

                        }
                    });
                }

                else {
                    // if username presents on server show caution
                    String message = e.getMessage();
                    // Matches either "already"+"exists" or "username"+"taken". For example,
                    // "Account already exists for this username" shows USERNAME_TAKEN. Any other
                    // message, or a null one, goes to handleParseError.
                    if (message != null &&
                            ((message.contains("already") && message.contains("exists")) ||
                                    (message.contains("username") && message.contains("taken"))) ) {
                        Utils.showStatusMessage(RegTwo.this, getString(R.string.USERNAME_TAKEN), 3);
                    }

                    // show error
                    else Utils.handleParseError(e, RegTwo.this);

                    // dismiss progress dialog
                    Utils.hideProgress(RegTwo.this);
                }
            }
        });
    }

    /**
     * Uses whatever referralCode holds at the moment sign-up succeeds.
     */
    private void applyReferralCode() {
        if (!referralCode.isEmpty()) {
            Utils.saveDevice(referralCode, this, user);
        } else {
            Utils.handleNoReferralCode(this);
        }
    }

    /**
     * Records wall-clock milliseconds of the successful sign-up.
     */
    private void saveSignUpTime() {
        long currentMillis = System.currentTimeMillis();
        PrefsRepository.getInstance().setTraceSignup(currentMillis);
    }

    private void showEulaThenSignUp(String username, String password) {
        // The analytics event carries call_reason so this EULA request can be told apart from
        // other callers.
        Map<String, String> params = new HashMap<>();
        params.put("call_reason", "EULA on SignIn");
        AnalyticsHelper.logEventWithParams("EULA_request", params, this);

        // The first lambda starts signUp and the second hides the progress dialog. When each runs
        // is decided inside RequestEULA.show.
        RequestEULA.show(this,
                () -> {
                    return this.signUpAfterEulaAccepted(username, password);
                },
                () -> {
                    return this.dismissLoading();
                }
        );
    }


    /**
     * Wires the views, reads the intent extras, starts with Continue disabled, and fetches
     * referralCode in the background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg_two);

        dbHelper = DBHelper.getInstance(this);

        Utils.logFlurryEvent("second screen (enter password)", this);

        continueButton = (Button) findViewById(R.id.continue_btn);
        passwordField = (EditText) findViewById(R.id.password_field);
        passwordStatus = (TextView) findViewById(R.id.password_status);
        TextView policy = (TextView) findViewById(R.id.regPolicy);
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openPrivacyPolicy(RegTwo.this);
            }
        });

        // username may be null if the extra is absent; onContinueClicked handles that. The
        // retention extras default to false and 0.
        username = getIntent().getStringExtra("username");
        retentionNotification = getIntent().getBooleanExtra("retention_notification", false);
        notificationCount = getIntent().getIntExtra("notificationCount", 0);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked();
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on an Enter key-down or the IME Done action. Returning false leaves the
                // event unconsumed, so default editor handling still runs.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                    onContinueClicked();
                }
                return false;
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Checked on trimmed, lowercased text, so "  Abc12 " is tested as "abc12". The
                    // status hint is visible only while the check fails.
                    boolean valid = Utils.isStrongPassword(s.toString().trim().toLowerCase());
                    if(valid) {
                        passwordStatus.setVisibility(View.GONE);
                        setContinueEnabled();
                    } else {
                        passwordStatus.setVisibility(View.VISIBLE);
                        setContinueDisabled();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Utils.showKeyboard(passwordField, this);
        // Continue stays disabled until a text change yields a strong password.
        setContinueDisabled();
        // log
        AnalyticsHelper.logEvent("oldregfix_reg_two", this);

        // The callback's result is stored as referralCode, which applyReferralCode reads after
        // sign-up.
        KUtilsKt.loadIpAddress(this, new Function1<String, Unit>() {
            @Override
            public Unit invoke(String code) {
                referralCode = code;
                return null;
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shared Utils fields track the visible screen: "none" while paused, "register2" while
        // resumed.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.currentScreen = "register2";
        Utils.screenVisible = true;
    }

}
