/*
 * Lets a user ask for a password reset either by email or by phone number, gated by a locally
 * drawn text captcha that is checked and then replaced on every submit. The email path checks the
 * address through Utils.verifyEmailOrRetry and then calls the "recoverPassword" cloud function;
 * the phone path fetches the device's IP and saves a "Passwords" object, retrying once without the
 * phone field when the server reports a validation failure. A country picker supplies the calling
 * prefix: loadCountries picks a default from the network ISO code or a saved preference and puts
 * preferred entries first in the list. Successful email requests are counted in preferences, and
 * checkRecoverCooldown uses that count and timestamp to block repeated email attempts.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.Const;
import chat.anti.adapters.CountryAdapter;
import chat.anti.captcha.Captcha;
import chat.anti.captcha.TextCaptcha;
import chat.anti.helpers.IPUtils;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Country;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecoverPasswordActivity extends BaseDesignActivity {
    /**
     * Records which form is showing; showEmailMethod and showNumberMethod set it.
     */
    boolean emailMethod = true;
    private EditText emailField;
    private RelativeLayout emailLayout;
    private RelativeLayout numberLayout;
    private EditText numberField;
    private EditText countryCode;
    private Button submitButton;
    private ImageView captchaImage;
    private EditText captchaAnswer;
    private Country selectedCountry;
    /**
     * Raw list of Country objects; loadCountries replaces it with a reordered copy that
     * showCountryPicker then displays.
     */
    private List countries;
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    /**
     * Current challenge; submitRecovery compares against its answer, and generateCaptcha swaps in
     * a new one.
     */
    private Captcha captcha;
    private TextWatcher numberWatcher;
    private RelativeLayout rootLayout;
    /**
     * Set to this in onCreate; showResultDialog builds its dialog on it when non-null.
     */
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);
        context = this;
        emailLayout = findViewById(R.id.email_layout);
        numberLayout = findViewById(R.id.number_layout);
        emailField = findViewById(R.id.email_field);
        numberField = findViewById(R.id.number_field);
        countryCode = findViewById(R.id.country_code);
        captchaImage = findViewById(R.id.captchaImage);
        captchaAnswer = findViewById(R.id.captchaAnswer);
        rootLayout = findViewById(R.id.root);

        // Returning false leaves the touch unconsumed, so the root view still handles it after the
        // keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(RecoverPasswordActivity.this);
                return false;
            }
        });

        // Must run after captchaAnswer is found, because generateCaptcha clears that field, and
        // before any submit, because submitRecovery reads captcha.answer.
        generateCaptcha();

        submitButton = findViewById(R.id.button);
        submitButton.setEnabled(true);

        captchaImage.setOnClickListener
                (new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        generateCaptcha();
                        Utils.hideKeyboard(RecoverPasswordActivity.this);
                    }
                });

        captchaAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on a hardware Enter key-down or the keyboard's Done action; returning
                // false leaves the event unconsumed.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    submitRecovery();

                }
                return false;
            }
        });

        // Stays disabled until loadCountries has built the list and re-enables it, so the picker
        // never opens on an empty list.
        countryCode.setEnabled(false);
        countryCode.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCountryPicker();
                    }
                });
        submitButton.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitRecovery();
                    }
                });

        // the watcher is detached while the field is reformatted
        numberWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // formatNumberInput calls setText, which would fire afterTextChanged again and
                // recurse without end if this watcher stayed attached.
                numberField.removeTextChangedListener(numberWatcher);
                formatNumberInput();
                numberField.addTextChangedListener(numberWatcher);
            }
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        };
        formatNumberInput();
        // Puts the cursor in the number field only when it holds no text.
        if (numberField.getText().toString().isEmpty()) {
            numberField.requestFocus();
        }
        numberField.addTextChangedListener(numberWatcher);

        Intent i = getIntent();
        // Missing extra means false, so the phone-number form is the default.
        boolean emailMethod = i.getBooleanExtra("email_method", false);
        if (emailMethod) {
            showEmailMethod();
        } else {
            showNumberMethod();
        }

        // Runs last; it picks the default country and enables the country field.
        loadCountries();
    }

    /**
     * Puts the selected prefix in front of the typed digits, formats the whole number, then
     * removes the prefix so the field holds only the national part. With a prefix of "+44" and
     * typed "7911123456", "+447911123456" formats to "+44 7911 123456" and the field becomes "
     * 7911 123456"; the leading space is later trimmed and the digits extracted in submitRecovery.
     * Without a selected country nothing changes.
     */
    private void formatNumberInput() {
        if (selectedCountry != null) {
            String numberOnly = numberField.getText().toString();
            String code = selectedCountry.getPrefix();
            numberOnly = formatPhoneNumber(code + numberOnly, selectedCountry.getIsoCode());
            if (code != null) {
                if (numberOnly.startsWith(code)) {
                    numberOnly = numberOnly.substring(code.length(), numberOnly.length());
                }
            }
            numberField.setText(numberOnly);
            // setText moves the cursor, so it is put back at the end for continued typing.
            numberField.setSelection(numberOnly.length());
        }
    }

    /**
     * Builds a four-character letters-and-digits captcha of 300 by 100 and shows it at twice the
     * captcha's own width and height, centred; the old typed answer is cleared first so it cannot
     * be checked against the new challenge.
     */
    private void generateCaptcha() {
        clearCaptchaAnswer();
        int height = 100;
        int width = 300;
        int textLength = 4;

        captcha = new TextCaptcha(width, height, textLength, TextCaptcha.TextOptions.NUMBERS_AND_LETTERS);
        captchaImage.setImageBitmap(captcha.image);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(captcha.width * 2, captcha.height * 2);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        captchaImage.setLayoutParams(params);
    }

    private void clearCaptchaAnswer() {
        captchaAnswer.setText("");
    }

    /**
     * Only strings of 6 to 19 characters outside region "UN" are parsed; numbers that fail to
     * parse are logged and returned unchanged, and so are numbers the library judges invalid.
     * Valid ones come back in international format.
     */
    private String formatPhoneNumber(String s, String region) {
        if (s != null) {
            if (!s.isEmpty() && !region.equals("UN") && s.length() > 5 && s.length() < 20) {
                try {
                    Phonenumber.PhoneNumber number = phoneUtil.parse(s, region);
                    boolean isValid = phoneUtil.isValidNumber(number);
                    if (isValid) {
                        s = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return s;
    }

    /**
     * Disables submit and hides the whole form, then shows a wait message whose callback finishes
     * the activity.
     */
    private void showWaitAndFinish() {
        submitButton.setEnabled(false);
        rootLayout.setVisibility(View.GONE);
        Utils.showConfirmDialog(null, getString(R.string.PLEASE_WAIT_TO_RECOVER), false, RecoverPasswordActivity.this, new CustomCallback() {
            @Override
            public void onProgress(Object progress) {
                finish();
            }
        });
    }

    /**
     * Under 3 counted attempts, an attempt within 120000 ms (2 minutes) of the last blocks the
     * screen; at 3 or more the block lasts 86400000 ms (24 hours). Example: count 3 with the last
     * attempt 25 hours ago gives a delta of 90,000,000 ms, above the limit, so count and timestamp
     * are reset to 0. A stored timestamp of 0 makes the delta the whole current epoch time, far
     * above both limits.
     */
    private void checkRecoverCooldown() {
        long lastTimestampRecover = PrefsRepository.getInstance().getLastRecoverPw();
        int timesRecover = PrefsRepository.getInstance().getEmailCount();
        Date now = new Date();
        long lastRecoverDelta = now.getTime() - lastTimestampRecover;
        if (timesRecover < 3) {
            if (lastRecoverDelta < 120000L) {
                showWaitAndFinish();
            }
        } else {
            if (lastRecoverDelta < 86400000L) {
                showWaitAndFinish();
            } else {
                PrefsRepository.getInstance().setEmailCount(0);
                PrefsRepository.getInstance().setLastRecoverPw(0);
            }
        }
    }

    /**
     * Clearing the email field matters because submitRecovery takes the email path whenever that
     * field is non-empty.
     */
    private void showNumberMethod() {
        emailMethod = false;
        numberLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.GONE);
        emailField.setText("");
        numberField.requestFocus();
    }

    /**
     * Clears the number field for the same reason, and applies the cooldown only here, since only
     * email successes are counted.
     */
    private void showEmailMethod() {
        emailMethod = true;
        numberLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        numberField.setText("");
        emailField.requestFocus();
        checkRecoverCooldown();
    }

    /**
     * Shows the current countries list in a dialog; rows named "none" act as separators and ignore
     * clicks, while any other row becomes the selected country and closes the dialog.
     */
    private void showCountryPicker() {
        final AlertDialog alertDialog = new AlertDialog.Builder(RecoverPasswordActivity.this).create();
        alertDialog.setIcon(R.mipmap.logo);
        LayoutInflater vi = getLayoutInflater();
        View root = vi.inflate(R.layout.country_list, (ViewGroup) findViewById(R.id.country_list_root));
        final ListView itemListView = root.findViewById(R.id.list);
        CountryAdapter itemAdapter = new CountryAdapter(getApplicationContext(), countries);
        itemListView.setAdapter(itemAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Country item = (Country) itemListView.getItemAtPosition(position);
                if (!item.getName().equals("none")) {
                    selectCountry(item);
                    alertDialog.hide();
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.setView(root);
        alertDialog.show();
    }

    /**
     * Stores the choice and shows its encoded ISO code and calling prefix; the typed number is not
     * reformatted here, only on the next edit.
     */
    private void selectCountry(Country country) {
        String countryIso = country.getIsoCode();
        String countryCallingCode = country.getPrefix();
        selectedCountry = country;
        SpannableString text = Utils.toSpannable(Utils.encodeText(countryIso) + "  " + countryCallingCode);
        countryCode.setText(text);
    }

    /**
     * Picks a default country in two passes, then rebuilds the list. The network ISO code selects
     * the first country whose ISO contains it, and a saved country matched by name overrides it; a
     * saved "NO CODE" selects a placeholder with an empty prefix. Telephony failures are caught
     * and logged, leaving the saved preference as the only source.
     */
    private void loadCountries() {
        countries = Utils.loadCountries(getApplicationContext());

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryIso = tm.getNetworkCountryIso();
            countryIso = countryIso.toUpperCase();

            for (int i = 0; i < countries.size(); i++) {
                Country c = (Country) countries.get(i);
                String sName = c.getIsoCode();
                // Matches by substring.
                if (!countryIso.isEmpty() && sName.contains(countryIso)) {
                    Utils.lastMessage = c.getName();
                    selectCountry(c);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String savedCountry = PrefsRepository.getInstance().getCountry();
        // An empty preference keeps whatever the network pass chose.
        if (!savedCountry.isEmpty() && !savedCountry.equals("NO CODE")) {
            for (int i = 0; i < countries.size(); i++) {
                Country c = (Country) countries.get(i);
                String payload = c.getName();
                if (payload != null && payload.contains(savedCountry)) {
                    Utils.lastMessage = c.getName();
                    selectCountry(c);
                    break;
                }
            }
        } else if (savedCountry.equals("NO CODE")) {
            Country c = new Country("NO CODE", "", "UN");
            Utils.lastMessage = c.getName();
            selectCountry(c);
        }
        // The list ends up ordered as: selected country (if any), separator, countries from
        // Const.getCountryCodes in that order, the "NO CODE" entry, separator, then the full list,
        // so preferred entries appear twice.
        final Country no = new Country("none", "none", "none");
        final Country nc = new Country("NO CODE", "", "UN");
        List preferredCountries = new ArrayList();
        if (selectedCountry != null) preferredCountries.add(selectedCountry);
        preferredCountries.add(no);

        findEachCountry: for (String x : Const.getCountryCodes()) {
            for (int i = 0; i < countries.size(); i++) {
                Country c = (Country) countries.get(i);
                String countryIso = c.getIsoCode();
                if (x.equals(countryIso)) {
                    preferredCountries.add(c);
                    // Jumps to the next code after the first match, so each code adds at most one
                    // country.
                    continue findEachCountry;
                }
            }
        }
        preferredCountries.add(nc);
        preferredCountries.add(no);
        preferredCountries.addAll(countries);
        countries = preferredCountries;
        countryCode.setEnabled(true);
    }

    /**
     * Shows progress, then fetches the device IP. Only a String result builds the request; any
     * other progress value is ignored, and fetchIp's onSuccess is treated as failure with a
     * try-again message.
     */
    private void submitPasswordRequest(final String number) {
        final String deviceId = Utils.getDeviceId(getApplicationContext());
        Utils.showProgress(RecoverPasswordActivity.this);
        IPUtils.fetchIp(this, new CustomCallback() {
            @Override
            public void onProgress(Object progress) {
                if (progress instanceof String) {
                    final String ipAddress = (String) progress;
                    final ParseObject obj = new ParseObject("Passwords");
                    String acc = number;
                    // Username is the number without its leading plus, e.g. "+447911123456"
                    // becomes "447911123456", while "phone" keeps the plus.
                    if (acc.startsWith("+")) {
                        acc = acc.substring(1, acc.length());
                    }
                    obj.put("username", acc);
                    obj.put("phone", number);
                    obj.put("deviceId", deviceId);
                    final List<String> ips = new ArrayList<>();
                    ips.add(ipAddress);
                    obj.put("ips", ips);
                    // Stores the IP both as a one-item list and in the form produced by
                    // Utils.encodeIds.
                    obj.put("ids", Utils.encodeIds(ips));
                    obj.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                showResultDialog(true);
                                Utils.refreshUi(RecoverPasswordActivity.this);
                                // Only the sent time is saved on this path, so phone requests do
                                // not add to the cooldown count.
                                saveRecoverSentTime();
                            } else {
                                String message = e.getMessage();
                                // Matched case-insensitively; the retry's outcome only shows the
                                // result dialog or the parse error, and does not save the sent
                                // time.
                                if (message.toLowerCase().contains("validation failed")) {
                                    // retry without the phone field
                                    final ParseObject o = new ParseObject("Passwords");
                                    String accId = number;
                                    if (accId.startsWith("+")) {
                                        accId = accId.substring(1);
                                    }
                                    o.put("username", accId);
                                    o.put("deviceId", deviceId);
                                    List<String> info = new ArrayList<>();
                                    info.add(ipAddress);
                                    o.put("ips", info);
                                    o.put("ids", Utils.encodeIds(info));
                                    o.saveInBackground(new SaveCallback() {
                                        public void done(ParseException e) {
                                            Utils.refreshUi(RecoverPasswordActivity.this);
                                            if (e == null) {
                                                showResultDialog(true);
                                            } else {
                                                Utils.handleParseError(e, RecoverPasswordActivity.this);
                                            }
                                        }
                                    });
                                } else if (message.contains("couldnt find username")) {
                                    Utils.refreshUi(RecoverPasswordActivity.this);
                                    Utils.showStatusMessage(RecoverPasswordActivity.this, getString(R.string.INCORRECT_NUMBER), 3);
                                } else {
                                    Utils.refreshUi(RecoverPasswordActivity.this);
                                    Utils.handleParseError(e, RecoverPasswordActivity.this);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onSuccess(Object progress) {
                Utils.refreshUi(RecoverPasswordActivity.this);
                Utils.showStatusMessage(RecoverPasswordActivity.this,
                        getString(R.string.TRY_AGAIN), 2);
            }
        });
    }

    /**
     * Validates the captcha and normalises the number, then sends one request, preferring email
     * when both fields hold text. The captcha is regenerated after every attempt, right or wrong,
     * even while an async request is still running, so a retry needs the new answer.
     */
    private void submitRecovery() {
        String answer = captchaAnswer.getText().toString().trim().toLowerCase();
        // Trimmed and compared ignoring case, so " Ab3x" matches "aB3X".
        boolean pass = answer.equals(captcha.answer.toLowerCase());

        final String email = emailField.getText().toString().trim();
        String number = numberField.getText().toString().trim();
        if (!number.isEmpty()) {
            String code = "";
            if (selectedCountry != null) {
                code = selectedCountry.getPrefix();
            }
            // Prefix and typed text are joined before extracting digits; if the result does not
            // start with a plus one is added, so "+44" and " 7911 123456" give "+447911123456". An
            // empty extraction leaves the number empty and skips the phone path.
            number = Utils.extractDigits(code + number);
            String check = number.isEmpty() ? "+" : number.substring(0, 1);
            if (!check.equals("+")) {
                number = "+" + number;
            }
        }
        if (pass) {
            if (!email.isEmpty()) {
                Utils.showProgress(RecoverPasswordActivity.this);
                // In this callback onProgress carries on with the request and onSuccess is treated
                // as an invalid address.
                Utils.verifyEmailOrRetry(email, this, new CustomCallback() {
                    @Override
                    public void onSuccess(Object progress) {
                        Utils.showStatusMessage(RecoverPasswordActivity.this, getString(R.string.EMAIL_INVALID), 3);
                    }

                    @Override
                    public void onProgress(Object progress) {
                        Map<String, String> params = new HashMap<>();
                        // Sends the app version code, the address and the app name as cloud
                        // function parameters.
                        params.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
                        params.put("email", email);
                        params.put("androidFlavor", Utils.getAppName());
                        ParseCloud.callFunctionInBackground("recoverPassword", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e == null) {
                                    showResultDialog(true);
                                    // Only this success both saves the sent time and counts an
                                    // attempt toward checkRecoverCooldown.
                                    saveRecoverSentTime();
                                    saveRecoverAttemptTime();
                                } else {
                                    String m = e.getMessage();
                                    // Server errors are mapped by substring of the message;
                                    // anything unmatched, or a null message, shows the generic
                                    // try-later text.
                                    if (m != null && m.contains("no such email")) {
                                        Utils.showStatusMessage(RecoverPasswordActivity.this, getString(R.string.EMAIL_INVALID), 3);
                                    } else if (m != null && m.contains("no such number")) {
                                        Utils.showStatusMessage(RecoverPasswordActivity.this, getString(R.string.INCORRECT_NUMBER), 3);
                                    } else {
                                        Utils.showStatusMessage(RecoverPasswordActivity.this, getString(R.string.ERROR_TRY_LATER), 3);
                                    }
                                }
                                Utils.refreshUi(RecoverPasswordActivity.this);
                            }
                        });
                    }
                });
            } else if (!number.isEmpty()) {
                submitPasswordRequest(number);
            }
        } else {
            // Literal text, not a string resource.
            Utils.showStatusMessage(RecoverPasswordActivity.this, "wrong captcha", 3);
        }
        // regenerate captcha
        generateCaptcha();
    }

    /**
     * Stamps the attempt and raises the count that checkRecoverCooldown compares against 3.
     */
    private void saveRecoverAttemptTime() {
        Date date = new Date();
        long timestamp = date.getTime();
        PrefsRepository.getInstance().setLastRecoverPw(timestamp);
        PrefsRepository.getInstance().incrementEmailCount();
    }

    /**
     * Kept under its own preference, separate from the cooldown timestamp.
     */
    private void saveRecoverSentTime() {
        Date date = new Date();
        long timestamp = date.getTime();
        PrefsRepository.getInstance().setLastEmailSent(timestamp);
    }

    /**
     * Skipped once the activity is finishing, since a dialog cannot be shown on a closing window.
     * Every call in this class passes true, giving the success text; OK closes the dialog and the
     * activity.
     */
    private void showResultDialog(boolean success) {
        if (!isFinishing()){
            String message = getString(R.string.PASSWORD_SENT_TEXT);
            if (success) {
                message = getString(R.string.RECOVER_PW_SUCCESS);
            }
            Context cx = this;
            if (context != null) {
                cx = context;
            }
            AlertDialog alertDialog = new AlertDialog.Builder(cx).create();
            alertDialog.setIcon(R.mipmap.logo);
            alertDialog.setTitle(getString(R.string.PASSWORD_SENT_ALERT));
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Global screen markers read elsewhere through Utils; cleared whenever this screen leaves
        // the foreground.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as current and visible again on each return to the foreground.
        Utils.currentScreen = "pass_recover";
        Utils.screenVisible = true;
    }
}
