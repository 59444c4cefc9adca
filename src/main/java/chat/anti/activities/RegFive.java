/*
 * Collects the user's email during registration, checks it locally and then with the server, and
 * saves it through the "saveUserData" cloud function. Each text edit recomputes the continue
 * button's state through disableContinue and enableContinue. The continueEnabled flag gates
 * submitEmail, so the button and the keyboard action follow the same rule. A successful save sets
 * the autologin, login and passed-step flags in PrefsRepository and starts completeRegistration in
 * the background. It then opens RegSix, or the main screen when remote config says to skip the
 * phone step, and forwards the retention extras read in onCreate.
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
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.RegistrationHelper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SignupMethod;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegFive extends BaseDesignActivity implements UserCallback {

    /**
     * Set in onCreate from the current user and replaced by onUserLoaded; while it is null,
     * onProgress reports an error and restores login instead of saving.
     */
    private ParseUser user;
    private EditText emailField;
    private Button continueButton;
    private TextView emailStatus;

    /**
     * Read from the launching intent in onCreate and passed unchanged to whichever screen follows.
     */
    private boolean retentionNotification;
    private int notificationCount;
    /**
     * Mirrors the button's enabled state so that submitEmail can refuse Enter or Done from the
     * keyboard while the button is disabled.
     */
    private boolean continueEnabled;

    /**
     * Both disable and enable keep the text white; only the flag, the enabled state and the gray
     * or green background differ.
     */
    private void disableContinue() {

        continueEnabled = false;
        continueButton.setEnabled(false);
        continueButton.setTextColor(getResources().getColor(R.color.white));
        continueButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_gray));

    }

    private void enableContinue() {

        continueEnabled = true;
        continueButton.setEnabled(true);
        continueButton.setTextColor(getResources().getColor(R.color.white));
        continueButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_green));

    }

    private void submitEmail() {

        if (!continueEnabled) {
            return;
        }

        final String email = emailField.getText().toString().toLowerCase().trim();

        if (Utils.isValidEmail(email)) {

            // The progress shown here is hidden in onSuccess, in the missing-user branch, or at
            // the end of onSaveUserDataResult.
            Utils.showProgress(this);
            emailStatus.setVisibility(View.INVISIBLE);

            Utils.checkEmailWithServer(email, new CustomCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                // This branch only reveals the status label and hides progress; it saves nothing.
                emailStatus.setVisibility(View.VISIBLE);
                Utils.hideProgress(RegFive.this);
            }

            @Override
            public void onProgress(Object object) {
                super.onProgress(object);

                // Saving continues from this callback, so the status label is hidden before the
                // save starts.
                emailStatus.setVisibility(View.INVISIBLE);

                // Without a user there is nothing to save against, so the flow stops here and
                // login restoration begins.
                if (user == null || email == null) {
                    Utils.showStatusMessage(RegFive.this, getString(R.string.ERROR_TRY_LATER), 2);
                    Utils.restoreLogin(RegFive.this);
                    Utils.hideProgress(RegFive.this);
                    return;
                } else {

                    // Sends the email, the app version code as a string, and the app name under
                    // the key androidFlavor.
                    Map<String, String> params = new HashMap<>();
                    params.put("email", email);
                    params.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
                    params.put("androidFlavor", Utils.getAppName());

                    ParseCloud.callFunctionInBackground("saveUserData", params, (result, e) -> {
                        onSaveUserDataResult(email, result, e);
                    });

                }
            }

            // Runs when saveUserData finishes. On success it records progress, finishes
            // registration and navigates; on failure it maps the error to a message.
            private void onSaveUserDataResult(String email, Object result, ParseException e) {
                if (e == null) {
                    RemoteConfigManager manager = RemoteConfigManager.getSharedInstance();
                    PrefsRepository prefsRepository = PrefsRepository.getInstance();
                    prefsRepository.setAutologin(true);
                    prefsRepository.setLoggedIn(true);
                    prefsRepository.setPassedRegFive(true);

                    // completeRegistration starts only after saveUserData has succeeded.
                    String referralCode = prefsRepository.getReferralCode();

                    completeRegistration(referralCode);

                    Utils.logFlurryEvent("finished fifth screen (email)", RegFive.this);

                    // RegSix with CLEAR_TOP is the default next screen; the remote-config check
                    // below may replace it.
                    Intent next = new Intent(RegFive.this, RegSix.class);
                    next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Skip the remaining registration steps and open the main screen directly
                    if (manager != null && manager.shouldSkipPhoneStep()) {
                        // Only this branch stores the email in prefs. NEW_TASK together with
                        // CLEAR_TASK empties the task, so Back cannot return to the registration
                        // screens.
                        prefsRepository.setRegEmail(email);
                        next = new Intent(RegFive.this, MainSliderActivity.class);
                        next.putExtra( "from_reg", true);
                        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }

                    // Set after the branch so that both possible targets receive the same extras.
                    next.putExtra("retention_notification", retentionNotification);
                    next.putExtra("notificationCount", notificationCount);
                    startActivity(next);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                } else {

                    // An error message that mentions "email" together with "exists" or "taken",
                    // such as "email already exists", shows EMAIL_TAKEN; every other error goes to
                    // handleParseError.
                    String message = e.getMessage();

                    if ((message.contains("email") && message.contains("exists")) || (message.contains("email") && message.contains("taken"))) {
                        Utils.showStatusMessage(RegFive.this, getString(R.string.EMAIL_TAKEN), 2);
                    } else {
                        Utils.handleParseError(e, RegFive.this);
                    }
                }

                // Reached after both outcomes, so progress is hidden after a failure too.
                Utils.hideProgress(RegFive.this);

            }
        });
        } else {
            emailStatus.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sends only the version code. The callback ignores its error, so the referrer is set and the
     * user refreshed even when the cloud call fails.
     */
    private void completeRegistration(String referralCode) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("v", String.valueOf(Utils.getAppVersionCode(this)));

        ParseCloud.callFunctionInBackground("v1:user.completeRegistration", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {

                Utils.setReferrer(referralCode);
                Utils.refreshCurrentUser(RegFive.this, null);

            }
        });
    }

    /**
     * Replacing the field lets a later submit pass the null-user check in onProgress.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_five);
        Utils.logFlurryEvent("fifth screen (enter email)", this);


        emailField = (EditText)findViewById(R.id.emailfield);

        continueButton = (Button)findViewById(R.id.continue_btn);
        emailStatus = (TextView)findViewById(R.id.emailstatus);

        TextView policyLabel = (TextView)findViewById(R.id.regPolicy);
        policyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openPrivacyPolicy(RegFive.this);
            }
        });

        retentionNotification = getIntent().getBooleanExtra("retention_notification", false);
        notificationCount = getIntent().getIntExtra("notificationCount", 0);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        // Submits on an Enter key-down or the IME Done action. Returning false leaves the event to
        // the default editor handling.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE )) {
                    submitEmail();
                }

                return false;
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {

                    // Every edit starts from disabled and re-enables only for a valid address.
                    // Empty text hides the status; non-empty invalid text shows it.
                    disableContinue();

                    String email = s.toString().trim().toLowerCase();

                    if (!email.isEmpty()) {

                        emailStatus.setVisibility(View.VISIBLE);

                        if (!Utils.isValidEmail(email)) {
                            emailStatus.setVisibility(View.VISIBLE);
                        } else {
                            emailStatus.setVisibility(View.INVISIBLE);
                            enableContinue();
                        }

                    } else {
                        emailStatus.setVisibility(View.INVISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // With no current user, login restoration is started; onUserLoaded later fills the field.
        user = Utils.getCurrentUser();

        if (user == null) {
            Utils.restoreLogin(this);
        }

        // Starts disabled because no address has been entered yet.
        disableContinue();

        List<String> emailAccounts = RegistrationHelper.getEmailAccounts(this);

        if (!emailAccounts.isEmpty()) {
            // setText fires the watcher, which may disable continue or show the status. The
            // enableContinue call and the later hiding of the status override that for the
            // prefilled account.
            emailField.setText(emailAccounts.get(0));
            enableContinue();
            // Accounts from a Google signup are locked so the user cannot edit them; other signups
            // stay editable.
            if (PrefsRepository.getInstance().getSignupMethod() == SignupMethod.Google) {
                emailField.setFocusable(false);
                emailField.setEnabled(false);
                emailField.setCursorVisible(false);
            } else {
                emailField.setFocusable(true);
                emailField.setEnabled(true);
                emailField.setCursorVisible(true);
            }
        }

        emailStatus.setVisibility(View.INVISIBLE);
        emailField.requestFocus();

        AnalyticsHelper.logEvent("oldregfix_reg_five", this);
    }

    /**
     * Clears the shared static screen markers in Utils while this screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as "register5" in Utils' shared static state while it is visible.
        Utils.currentScreen = "register5";
        Utils.screenVisible = true;
    }
}
