/*
 * Runs the login screen. onCreate wires the fields and picks a starting country, first from the
 * network ISO code and then from the stored country. It also puts the last username back into
 * either the phone form or the username form. attemptLogin reads whichever form is visible. In
 * username mode it logs in through Parse directly. In phone mode it first calls the
 * getUsernameByPhone cloud function, then logs in with the returned username, or with the phone
 * digits when no user has that number. Password recovery stays greyed out by a self-rescheduling
 * timer that refreshRecoverState drives.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.Const;
import chat.anti.RemoteConfigManager;
import chat.anti.adapters.CountryAdapter;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.GoogleSignInHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.LoginHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.Country;
import chat.anti.objects.ParseError;
import chat.anti.objects.SignupMethod;
import chat.anti.repositories.PrefsRepository;
import chat.anti.usecases.DoNeedToShowEULA;
import chat.anti.usecases.RequestEULA;

import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Login screen offering three routes: phone number plus password, username plus password, and
 * Google sign-in. When remote config enables the EULA and DoNeedToShowEULA.shouldShow() agrees, the
 * EULA must be accepted before any login request goes out.
 */
public class LoginActivity extends BaseDesignActivity {

    /**
     * Its text and click listener are replaced on every mode switch, so it always offers the mode
     * that is not showing.
     */
    protected TextView switchInputView;

    protected EditText passwordField;
    protected EditText phoneField;
    protected EditText countryCodeField;
    protected TextView forgotPasswordView;

    /**
     * Set once the first tap on a non-empty phone field has wiped it, so later taps keep what the
     * user typed.
     */
    private boolean phoneFieldCleared;
    /**
     * Kept as a field so afterTextChanged can detach and reattach this same watcher around its own
     * setText.
     */
    private TextWatcher phoneTextWatcher;
    /**
     * True while a 5-second recheck is pending, which stops startRecoverCooldown from posting a
     * second one.
     */
    private boolean recoverWaiting = false;
    /**
     * True while the username form is visible. It picks which field attemptLogin reads and whether
     * the phone-to-username lookup runs.
     */
    private boolean usernameLoginMode;

    private Button googleLoginButton;
    private GoogleSignInHelper googleSignInHelper;
    private LoginHelper loginHelper;

    private Button loginButton;
    private EditText usernameField;
    private Button logButton;
    private RelativeLayout usernameLoginLayout;
    private RelativeLayout numberLayout;
    private RelativeLayout rootLayout;

    /**
     * Starts as the full country list. setupCountrySelection replaces it with the ordered picker
     * list, which holds separators and repeated entries, and the picker adapter shows that list.
     */
    private List countries;
    /**
     * Null until a country is matched or picked. Its prefix is put in front of the phone digits at
     * login and when formatting.
     */
    private Country selectedCountry;
    private PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    /**
     * Set to true by taps on the country code, password and phone fields.
     */
    boolean fieldInteracted = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1111:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleSignInResult(task);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The caller gets RESULT_OK with login_back set to true instead of the default cancelled
        // result.
        Intent intent = new Intent();
        intent.putExtra("login_back", true);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Keeps the keyboard closed when the screen opens. A failure here is only printed and does
        // not stop setup.
        try {
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception mainException) {
            mainException.printStackTrace();
        }

        // Both helpers are created before any listener below can call them.
        googleSignInHelper = new GoogleSignInHelper(this);
        loginHelper = new LoginHelper(this);

        phoneFieldCleared = false;
        this.switchInputView = (TextView) findViewById(R.id.switchInput);
        this.forgotPasswordView = (TextView) findViewById(R.id.forgotpw);
        this.countryCodeField = (EditText) findViewById(R.id.country_code);
        this.usernameField = (EditText) findViewById(R.id.usernamefield);
        this.phoneField = (EditText) findViewById(R.id.phonefield);
        this.passwordField = (EditText) findViewById(R.id.passwordfield);
        this.usernameLoginLayout = (RelativeLayout) findViewById(R.id.usernameloginlayout);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both an Enter key-down from a hardware keyboard and the IME Done action submit.
                // Returning false leaves the default editor handling in place.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    attemptLogin();
                }
                return false;
            }
        });
        this.loginButton = (Button) findViewById(R.id.loginbtn);
        this.logButton = (Button) findViewById(R.id.logbtn);
        googleLoginButton = (Button) findViewById(R.id.loginWithGoogleBtn);
        logButton.setVisibility(View.GONE);
        numberLayout = (RelativeLayout) findViewById(R.id.number_layout);
        rootLayout = (RelativeLayout) findViewById(R.id.login_root);

        // Sets the recover link's colour and listener before first display. onResume checks again.
        refreshRecoverState();

        // Only the root layout's direct children get this listener. It returns false, so the touch
        // still reaches the child after the keyboard is hidden.
        for (int i = 0, l = rootLayout.getChildCount(); i < l; i++) {
            View child = rootLayout.getChildAt(i);
            child.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideKeyboard(LoginActivity.this);
                    return false;
                }
            });
        }
        phoneField.setText("");
        // Kept disabled until setupCountrySelection has built the picker list; that method enables
        // it again as its last step.
        countryCodeField.setEnabled(false);
        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldInteracted = true;
                showCountryPicker();
            }
        });

        passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldInteracted = true;
            }
        });

        // Must run before the last-username prefill, because the prefill reads the country code
        // text that selectCountry writes.
        setupCountrySelection();

        PrefsRepository.getInstance().initLoginState();
        String preUsername = PrefsRepository.getInstance().getLastUsername();
        PrefsRepository.getInstance().restoreLoginState();

        getIntent().getBooleanExtra("just_logged_out", false);

        // The last-username prefill below is skipped then, so the main account stays in the field.
        boolean stickToMainAccount = getIntent().getBooleanExtra("stick_to_mainacc", false);
        if (stickToMainAccount) {
            prefillMainAccount();
        }

        // The username form is the default. The block below moves to the phone form only when the
        // stored username matches the country code.
        switchToUsernameLogin();
        // A stored last username reopens the phone form only when it begins with the normalized
        // text of the country code field; the rest goes into the phone field. For example, code
        // "44" and stored "447911123456" leave "7911123456".
        if (!preUsername.isEmpty() && !stickToMainAccount) {
            String countryCode = Utils.extractDigits(countryCodeField.getText().toString());
            if (!countryCode.isEmpty() && preUsername.startsWith(countryCode)) {

                String preUsernameNoCode = preUsername.substring(countryCode.length(), preUsername.length());
                switchToPhoneLogin();
                phoneField.setText(preUsernameNoCode);
            } else {
                switchToUsernameLogin();
                usernameField.setText(preUsername);
            }
            // Runs in both branches, even though the phone field is hidden when the username form
            // is chosen.
            phoneField.requestFocus();
        }

        // The first tap on a prefilled phone field empties it. After that, phoneFieldCleared stops
        // taps from erasing new input.
        phoneField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldInteracted = true;
                if (!phoneField.getText().toString().isEmpty() && !phoneFieldCleared) {
                    phoneFieldCleared = true;
                    phoneField.setText("");
                }
            }
        });

        phoneTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Detach while reformatting so setText does not re-trigger the watcher
                phoneField.removeTextChangedListener(phoneTextWatcher);
                reformatPhoneField();
                phoneField.addTextChangedListener(phoneTextWatcher);
            }
        };
        // Formats any existing text once before the watcher is attached, so this first setText
        // does not go through the watcher.
        reformatPhoneField();
        phoneField.addTextChangedListener(phoneTextWatcher);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        // The Google button appears only when Play services are available, remote config exists
        // and it enables Google login. Otherwise it stays GONE and gets no listener.
        RemoteConfigManager rm = RemoteConfigManager.getInstance();
        if (KUtilsKt.isGooglePlayAvailable(this) && rm != null) {
            if (rm.isGoogleLoginEnabled()) {
                googleLoginButton.setVisibility(View.VISIBLE);
                googleLoginButton.setOnClickListener(view -> onGoogleLoginClicked(rm, view));
            } else googleLoginButton.setVisibility(View.GONE);
        } else googleLoginButton.setVisibility(View.GONE);

        // The login button is styled as enabled on every start; nothing in this screen disables
        // it.
        enableLoginButton();
    }

    /**
     * Returns Unit so it can be passed as a Kotlin lambda to RequestEULA.show as the accept
     * action.
     */
    private Unit startGoogleSignIn() {
        googleSignInHelper.startSignIn();
        return Unit.INSTANCE;
    }

    /**
     * Used as the decline action on the Google path. That path shows no progress indicator, so
     * there is nothing to dismiss.
     */
    private static Unit noOp() {return Unit.INSTANCE;}

    private void onGoogleLoginClicked(RemoteConfigManager rm, View view) {
        // The EULA is required only when remote config enables it and DoNeedToShowEULA agrees.
        // Otherwise sign-in starts at once.
        boolean mustShowEula = rm.isEulaEnabled() && DoNeedToShowEULA.shouldShow();
        if (mustShowEula) {
            Map<String, String > stringMap = new HashMap<>();
            stringMap.put("call_reason", "EULA on GoogleLogin");
            AnalyticsHelper.logEvent("EULA_request", stringMap, LoginActivity.this);
            RequestEULA.show(this, () -> startGoogleSignIn(), () -> noOp());
        } else googleSignInHelper.startSignIn();
    }

    /**
     * getResult throws when sign-in did not succeed; the outer catch only prints that, so no
     * message is shown. A missing ID token shows the generic error. Otherwise the token goes to
     * loginWithGoogle, and the session token taken from its result makes the user current in
     * Parse.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String accessToken = account.getIdToken();

            if (accessToken == null) {
                Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
                return;
            } else {
                googleSignInHelper.loginWithGoogle(accessToken, new Function2<Object, ParseException, Unit>() {
                    @Override
                    public Unit invoke(Object result, ParseException exception) {
                        if (exception == null) {
                            // The result of loginWithGoogle is turned into a session token, and
                            // becoming that session makes the account the current ParseUser.
                            ParseUser.becomeInBackground(googleSignInHelper.getSessionToken(result), new LogInCallback() {
                                @Override
                                public void done(ParseUser user, ParseException e) {
                                    if (e == null && user != null) {
                                        // The password is passed as empty because a Google login
                                        // has none. The signup method is then stored as Google.
                                        loginHelper.handleLogin(user, user.getUsername(), "");
                                        PrefsRepository prefs = PrefsRepository.getInstance();
                                        prefs.setSignupMethod(SignupMethod.Google);
                                    } else if (e != null) {
                                        String message = e.getMessage();
                                        if (message == null) {
                                            message = getString(R.string.ERROR_TRY_LATER);
                                        }

                                        Utils.showStatusMessage(LoginActivity.this, message, 2);
                                    }
                                }
                            });
                        } else {
                            Log.e("GOOGLE", "Login exception");
                            exception.printStackTrace();
                            // Shows the message parsed by ParseError when it has one, or the
                            // generic error otherwise. Every failure is also recorded in
                            // Crashlytics.
                            ParseError error = ParseError.Companion.fromMessage(exception.getMessage());
                            FirebaseCrashlytics.getInstance().log("Google signin error");
                            if (error != null && error.getMessage() != null) {
                                Utils.showStatusMessage(LoginActivity.this, error.getMessage(), -2);
                            } else
                                Utils.showStatusMessage(LoginActivity.this, getString(R.string.ERROR_TRY_LATER), -2);
                            FirebaseCrashlytics.getInstance().recordException(exception);

                            // Signing out of Google after a failed server login means the next
                            // button press starts a new Google sign-in.
                            googleSignInHelper.signOut();
                        }
                        return null;
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These shared Utils flags mark the login screen as hidden; onResume sets them back to
        // "login" and true.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("Login_WillAppear");

        Utils.currentScreen = "login";
        Utils.screenVisible = true;
        // Time may have passed while paused, so the recovery cooldown is checked again.
        refreshRecoverState();
    }

    /**
     * These six Unit-returning wrappers are the accept and decline actions given to
     * RequestEULA.show. The accept ones continue with logInWithCredentials; the decline ones hide
     * the progress indicator that attemptLogin showed.
     */
    private Unit loginAfterEulaTyped(String phoneOrUser, String password) {
        logInWithCredentials(phoneOrUser, password);
        return Unit.INSTANCE;
    }
    private Unit dismissLoadingAfterEulaDeclinedTyped() {
        Utils.hideProgress(LoginActivity.this);
        return Unit.INSTANCE;
    }
    private Unit loginAfterEulaWithUsername(String username, String password) {
        logInWithCredentials(username, password);
        return Unit.INSTANCE;
    }
    private Unit dismissLoadingAfterEulaDeclinedUsername() {
        Utils.hideProgress(LoginActivity.this);
        return Unit.INSTANCE;
    }
    private Unit loginAfterEulaWithPhone(String phone, String password) {
        logInWithCredentials(phone, password);
        return Unit.INSTANCE;
    }
    private Unit dismissLoadingAfterEulaDeclinedPhone() {
        Utils.hideProgress(LoginActivity.this);
        return Unit.INSTANCE;
    }
    /**
     * Handles the getUsernameByPhone reply. A String result is the account's username and is used
     * for the login. mustShowEula was computed before the lookup and is passed in, so the EULA
     * decision does not change while the call is running.
     */
    private void handleUsernameLookupResult(
        boolean mustShowEula,
        String password,
        String phoneOrUser,
        Object result,
        ParseException e
    ) {
        if (e == null) {
            if (result instanceof String) {
                String username = (String) result;
                if (mustShowEula) {
                    RequestEULA.show(this, () -> loginAfterEulaWithUsername(username, password), () -> dismissLoadingAfterEulaDeclinedUsername());
                } else {
                    logInWithCredentials(username, password);
                }
            }

        } else {
            // The server's wording is matched without regard to case. On this reply the raw phone
            // digits themselves are tried as the username.
            if (e.getMessage().toLowerCase().contains("no users found with such a phone number")) {
                if (mustShowEula) {
                    RequestEULA.show(this, () -> loginAfterEulaWithPhone(phoneOrUser, password), () -> dismissLoadingAfterEulaDeclinedPhone());
                } else {
                    logInWithCredentials(phoneOrUser, password);
                }

            } else {
                // Any other lookup error only hides the progress indicator; no message is shown
                // here.
                Utils.hideProgress(LoginActivity.this);
            }
        }
    }
    /**
     * Every login path ends here. The identifier is lowercased. OBJECT_NOT_FOUND is shown as a
     * wrong password and clears the password field; other errors go to Utils.handleParseError.
     * Progress is hidden after every outcome, including after handleLogin.
     */
    private void logInWithCredentials(String phoneOrUser, String password) {
        if (selectedCountry != null) {
            // Set again here because this method is also reached from EULA and lookup callbacks,
            // not only from attemptLogin.
            Utils.countryKey = selectedCountry.getName();
        }

        String lowerCaseUser = phoneOrUser.toLowerCase();

        ParseUser.logInInBackground(lowerCaseUser, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    loginHelper.handleLogin(user, lowerCaseUser, password);
                } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    Utils.showStatusMessage(LoginActivity.this, getString(R.string.WRONG_PASSWORD),2);
                    passwordField.setText("");
                } else {
                    Utils.handleParseError(e, LoginActivity.this);
                }

                Utils.hideProgress(LoginActivity.this);
            }
        });
    }


    /**
     * Builds the identifier from the visible form. In phone mode the prefix and the entered text
     * are joined and reduced to digits; for example "+44" and "7911 123456" give "447911123456".
     * If the identifier or the password is empty, nothing happens and no message is shown.
     */
    private void attemptLogin() {

        String enteredNumberFieldString = phoneField.getText().toString().trim();
        String usernameString = usernameField.getText().toString().trim().toLowerCase();

        String countryCode = "";
        if (selectedCountry != null) {
            countryCode = selectedCountry.getPrefix();
        }

        String passwordString = passwordField.getText().toString().trim();

        String fullPhone = Utils.extractDigits(countryCode + enteredNumberFieldString);
        String phoneOrUser = usernameLoginMode ? usernameString : fullPhone;

        if (!phoneOrUser.isEmpty() && !passwordString.isEmpty()) {
            if (selectedCountry != null) {
                Utils.countryKey = selectedCountry.getName();
            }
            // The progress indicator shown here must be hidden by each path: logInWithCredentials,
            // the EULA decline actions, or the lookup error branch.
            Utils.showProgress(this);

            RemoteConfigManager rm = RemoteConfigManager.getInstance();
            // rm is null-checked before isEulaEnabled is called, because getInstance may return
            // null, as the Google setup in onCreate also allows.
            boolean mustShowEula = DoNeedToShowEULA.shouldShow() && rm != null && rm.isEulaEnabled();

            if (usernameLoginMode) {
                if (mustShowEula) {
                    Map<String, String > stringMap = new HashMap<>();
                    stringMap.put("call_reason", "EULA on Login");
                    AnalyticsHelper.logEvent("EULA_request", stringMap, LoginActivity.this);
                    RequestEULA.show(this, () -> loginAfterEulaTyped(phoneOrUser, passwordString), () -> dismissLoadingAfterEulaDeclinedTyped());
                } else {
                    logInWithCredentials(phoneOrUser, passwordString);
                }

            } else {
                // Resolve the username behind the phone number first
                HashMap<String, String> phoneParams = new HashMap<String, String>();
                phoneParams.put("phone", phoneOrUser);
                // Besides the phone digits, the app version code and the app name are sent with
                // the lookup.
                phoneParams.put("v", String.valueOf(Utils.getAppVersionCode(this)));
                phoneParams.put("androidFlavor", Utils.getAppName());
                ParseCloud.callFunctionInBackground("getUsernameByPhone", phoneParams, (FunctionCallback<Object>) (result, e) -> handleUsernameLookupResult(mustShowEula, passwordString, phoneOrUser, result, e));
            }
        }
    }

    /**
     * Shows the reordered list built by setupCountrySelection. Any failure while building the
     * dialog shows the generic error message instead.
     */
    private void showCountryPicker() {

        try {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setIcon(R.mipmap.logo);

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.country_list, (ViewGroup) findViewById(R.id.country_list_root));

            final ListView list = (ListView) dialogView.findViewById(R.id.list);
            list.setAdapter(new CountryAdapter(getApplicationContext(), countries));

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView list1, View view, int position, long l) {

                    Country country = (Country) list.getItemAtPosition(position);
                    // "none" entries are separators in the list
                    if (!country.getName().equals("none")) {
                        // Selecting a country updates the code field only. The phone text is not
                        // reformatted until it next changes.
                        selectCountry(country);
                        dialog.hide();
                        dialog.dismiss();
                    }
                }
            });

            dialog.setView(dialogView);
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showStatusMessage(this, this.getString(R.string.ERROR_TRY_LATER), 2);
        }
    }

    /**
     * Shows the phone form and points the switch link back to the username form.
     */
    private void switchToPhoneLogin() {
        numberLayout.setVisibility(View.VISIBLE);
        usernameLoginLayout.setVisibility(View.GONE);
        usernameLoginMode = false;
        switchInputView.setText(getString(R.string.LOGIN_BY_USERNAME));
        switchInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToUsernameLogin();
            }
        });
    }

    /**
     * Also sets the action bar title. If that fails, for example when there is no action bar, the
     * exception is only printed and the form still switches.
     */
    private void switchToUsernameLogin() {
        numberLayout.setVisibility(View.GONE);
        usernameLoginLayout.setVisibility(View.VISIBLE);
        usernameLoginMode = true;
        try {
            getSupportActionBar().setTitle(getString(R.string.YOUR_USERNAME) + ":");
        } catch (Exception e) {
            e.printStackTrace();
        }
        switchInputView.setText(getString(R.string.LOGIN_BY_PHONE));
        switchInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToPhoneLogin();
            }
        });
    }

    /**
     * Updates the shared Utils.countryKey and selectedCountry, then shows the flag from isoToFlag,
     * two spaces and the prefix. onCreate later reads back the digits of this text.
     */
    private void selectCountry(Country country) {
        Utils.countryKey = country.getName();

        String countrySign = country.getIsoCode();
        String prefix = country.getPrefix();

        this.selectedCountry = country;
        String sign = Utils.isoToFlag(countrySign);

        SpannableString spannableString = Utils.toSpannable(sign + "  " + prefix);
        countryCodeField.setText(spannableString);
    }

    /**
     * The email and phone buttons each close the dialog, then open RecoverPasswordActivity with
     * email_method set to match. Cancel only closes the dialog.
     */
    private void showRecoverPasswordDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setIcon(R.mipmap.logo);
        dialog.setTitle(getString(R.string.HOW_YOU_WANT_TO_RESET_PW));

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.recover_pw_alertdialog, null);
        dialog.setView(dialogView);

        Button emailButton = (Button) dialogView.findViewById(R.id.emailbutton);
        Button phoneButton = (Button) dialogView.findViewById(R.id.phonebutton);
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancelbutton);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                openRecoverPassword(true);
            }
        });

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                openRecoverPassword(false);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Puts the first stored account into the username field and clears the password. If no
     * accounts are stored, nothing changes and no message appears.
     */
    private void prefillMainAccount() {
        PrefsRepository prefsRepository = PrefsRepository.getInstance();
        List mainAccount = prefsRepository.getAccounts();

        if (mainAccount.size() > 0) {
            String mainUser = (String) mainAccount.get(0);
            usernameField.setText(mainUser);
            passwordField.setText("");
            Utils.showStatusMessage(this, getString(R.string.STICK_TO_ONE_ACCOUNT), 3);
        }
    }

    private void openRecoverPassword(boolean isEmail) {
        Intent recoverIntent = new Intent(this, RecoverPasswordActivity.class);
        recoverIntent.putExtra("email_method", isEmail);
        startActivity(recoverIntent);
    }

    // Password recovery stays locked for two minutes after the stored time
    private void refreshRecoverState() {
        // For example, a stored time 90 seconds ago gives a diff of 90000, below 120000, so the
        // cooldown starts. At 150 seconds the diff is 150000 and the link is reset.
        PrefsRepository prefs = PrefsRepository.getInstance();

        long timeOfReg = prefs.getTraceSignup();
        long diff = new Date().getTime() - timeOfReg;
        long delay = 1000 * 60 * 2L;

        if (diff < delay) {
            startRecoverCooldown();
        } else {
            resetRecoverButton();
        }
    }

    /**
     * Puts the country prefix in front of the raw text, formats the result for the country's ISO
     * code, then removes the prefix again if the output starts with it. For example, with prefix
     * "+44" and output "+44 7911 123456" the field gets " 7911 123456", keeping the space. With no
     * selected country the field is left as it is.
     */
    private void reformatPhoneField() {
        if (selectedCountry != null) {
            String raw = phoneField.getText().toString();
            String prefix = selectedCountry.getPrefix();
            String toFormat = prefix + raw;
            String formatted = formatPhoneNumber(toFormat, selectedCountry.getIsoCode());
            String prefixNoSpace = prefix;
            boolean startsWithPrefix = formatted.startsWith(prefixNoSpace);
            if (startsWithPrefix) {
                formatted = formatted.substring(prefixNoSpace.length(), formatted.length());
            }
            phoneField.setText(formatted);
            // Moves the cursor to the end, since setText would otherwise leave it at the start
            // while the user is typing.
            phoneField.setSelection(formatted.length());
        }
    }

    /**
     * Greys the link and makes a tap show a wait notice and recheck. It also posts one recheck
     * after 5 seconds. That recheck calls refreshRecoverState, which comes back here until two
     * minutes have passed, so the loop runs every 5 seconds until then.
     */
    private void startRecoverCooldown() {
        forgotPasswordView.setTextColor(getResources().getColor(R.color.gray));

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getString(R.string.PLEASE_WAIT_TO_RECOVER);
                Utils.showConfirmDialog(null, message, false, LoginActivity.this, null);
                refreshRecoverState();
            }
        });

        if (!recoverWaiting) {
            recoverWaiting = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recoverWaiting = false;
                    refreshRecoverState();
                }
            }, 5000);
        }
    }

    /**
     * Sets enabled state, white text and the green rounded background together so the button looks
     * active.
     */
    private void enableLoginButton() {
        loginButton.setEnabled(true);
        loginButton.setTextColor(getResources().getColor(R.color.white));
        loginButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_green));
    }

    /**
     * Clears recoverWaiting so a later cooldown can post its timer again, then makes the link open
     * the recovery dialog.
     */
    private void resetRecoverButton() {
        recoverWaiting = false;
        forgotPasswordView.setTextColor(getResources().getColor(R.color.light_blue));
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecoverPasswordDialog();
            }
        });
    }

    /**
     * Returns the input unchanged when it is null or empty, when the ISO code is "UN" (the NO CODE
     * entry), when its length is outside 6 to 19, when parsing throws, or when the number is not
     * valid. Only a valid parsed number gets libphonenumber's INTERNATIONAL format.
     */
    private String formatPhoneNumber(String phone, String isoAlph2) {
        String formatedNumber = phone;
        if (phone != null && !phone.isEmpty()) {
            if (!isoAlph2.equals("UN") && formatedNumber.length() > 5 && formatedNumber.length() < 20) {
                try {
                    PhoneNumberUtil phoneUtil = phoneNumberUtil;
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(formatedNumber, isoAlph2);

                    if (phoneUtil.isValidNumber(phoneNumber)) {
                        formatedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return formatedNumber;
    }

    /**
     * The network country is tried first and the stored country second, so a stored country
     * overrides the network guess. "NO CODE" selects an entry with an empty prefix and ISO "UN",
     * which formatPhoneNumber leaves unformatted.
     */
    private void setupCountrySelection() {
        countries = Utils.loadCountries(getApplicationContext());

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String country = tm.getNetworkCountryIso().toUpperCase();
            for (Country candidate : (List<Country>) countries) {
                // Matches by contains, not equality, and stops at the first country whose ISO code
                // contains the network code.
                if (!country.isEmpty() && candidate.getIsoCode().contains(country)) {
                    selectCountry(candidate);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String adminCountryKey = PrefsRepository.getInstance().getCountry().toUpperCase();
        if (adminCountryKey != null && !adminCountryKey.isEmpty()) {
            if (adminCountryKey.equals("NO CODE")) {
                selectCountry(new Country("NO CODE", "", "UN"));
            } else {
                for (Country country : (List<Country>) countries) {
                    // Matches names case-insensitively by contains. The first country in list
                    // order wins.
                    if (country.getName().toUpperCase().contains(adminCountryKey)) {
                        selectCountry(country);
                        break;
                    }
                }
            }
        }

        // Selected country first, then the preferred countries, then the full list
        Country empty = new Country("none", "none", "none");
        Country noCode = new Country("NO CODE", "", "UN");
        // The final order is: the selected country if any, a separator, the preferred countries in
        // Const.getCountryCodes order (those found), NO CODE, another separator, then every
        // country. Some countries therefore appear twice in the picker.
        List currentList = new ArrayList();
        if (selectedCountry != null) currentList.add(selectedCountry);
        currentList.add(empty);
        for (String isoCode : Const.getCountryCodes()) {
            for (Country country : (List<Country>) countries) {
                if (isoCode.equals(country.getIsoCode())) {
                    currentList.add(country);
                    break;
                }
            }
        }
        currentList.add(noCode);
        currentList.add(empty);
        currentList.addAll(countries);
        countries = currentList;
        // Only now can the country picker open, because countries holds the finished list.
        countryCodeField.setEnabled(true);
    }
}
