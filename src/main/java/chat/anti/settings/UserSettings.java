/*
 * Lets the signed-in user edit their username, email and phone number, with a country picker that
 * supplies the phone's dial code. onCreate wires the views, then loadCountries builds the picker
 * list and preselects a country, and loadUser fetches the user so fillFields can split the stored
 * phone into dial code and local part. While the user types, the phone text is reformatted with
 * the selected country's dial code. submitChanges validates the input and collects only changed
 * values. If an email is already stored it asks for the password and logs in again before
 * saveUserData sends the map to the "saveUserData" cloud function.
 */
package chat.anti.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chat.anti.Const;
import chat.anti.activities.BaseDesignActivity;
import chat.anti.adapters.CountryAdapter;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Country;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSettings extends BaseDesignActivity implements UserCallback
{
    /**
     * Four input fields; countryCodeField is not typed into and only shows the flag and dial code
     * of selectedCountry.
     */
    private EditText      usernameField, emailField, phoneField, countryCodeField;
    private PrefsRepository prefs                 = PrefsRepository.getInstance();
    private ParseUser     currentUser;
    /**
     * Its prefix is put in front of the phone text both when formatting and when submitting; it
     * stays null until loadCountries or fillFields finds a country.
     */
    private Country       selectedCountry;
    /**
     * After loadCountries this is the reordered picker list, so countries appear in it more than
     * once: selected country, divider, main countries, NO CODE, divider, then the full list.
     */
    private List<Country> countries;
    /**
     * Values loaded from the server in loadUser; fillFields always restores the fields from these,
     * not from currentUser.
     */
    private String        phone, username, email;
    /**
     * Kept in a field so the watcher can detach itself while it rewrites the text.
     */
    private TextWatcher   phoneWatcher;

    // Reformats the number together with the selected dial code, then strips the dial code again
    private void formatPhoneField()
    {
        // With no selected country the text is left as typed. The dial code must be prepended so
        // the parser sees a full international number. For example, "+44" plus "12" is "+4412",
        // which is only five characters, so it comes back unchanged and "12" is written back.
        if (selectedCountry != null) {
            String phone = phoneField.getText().toString();
            String dialCode = selectedCountry.getPrefix();
            String newPhone = formatPhoneNumber(dialCode + phone, selectedCountry.getIsoCode());
            // An invalid number comes back exactly as passed in, so stripping the dial code
            // restores the raw typed text.
            if (newPhone.startsWith(dialCode))
                newPhone = newPhone.substring(dialCode.length(), newPhone.length());
            phoneField.setText(newPhone);
            // setText moves the cursor, so it is put back at the end to let typing continue there.
            try {
                phoneField.setSelection(newPhone.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called through UserCallback; fillFields refills from the cached username, email and phone,
     * not from the passed user.
     */
    @Override
    public void onUserLoaded(ParseUser user)
    {
        this.currentUser = user;
        fillFields();
    }

    /**
     * loadCountries must run before formatPhoneField and loadUser, because fillFields loops over
     * countries and formatting needs selectedCountry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);

        Button okButton = (Button) findViewById(R.id.okbutton);
        Button verifyEmailButton = (Button) findViewById(R.id.sendVerificationLink);
        TextView anonimityLabel = (TextView) findViewById(R.id.anonimity);

        usernameField = (EditText) findViewById(R.id.usernamefield);
        emailField = (EditText) findViewById(R.id.emailfield);
        phoneField = (EditText) findViewById(R.id.phonefield);
        countryCodeField = (EditText) findViewById(R.id.country_code);

        anonimityLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showPrivacyWarning(UserSettings.this);
            }
        });

        // Taken from the local session so submitChanges has a user to compare against before
        // loadUser's refresh arrives.
        currentUser = Utils.getCurrentUser();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                submitChanges();
            }
        });

        if (! Utils.isEmailVerified())
            verifyEmailButton.setVisibility(View.VISIBLE);
        else
            verifyEmailButton.setVisibility(View.GONE);

        verifyEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                resendVerificationEmail();
            }
        });

        // Stays disabled until loadCountries has built the list and re-enables it, so the dialog
        // never opens over an empty list.
        countryCodeField.setEnabled(false);
        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showCountryDialog();
            }
        });

        phoneWatcher = new TextWatcher () {
            @Override
            public void afterTextChanged(Editable s)
            {
                // formatPhoneField calls setText, which would fire afterTextChanged again;
                // detaching the watcher first stops that loop.
                phoneField.removeTextChangedListener(phoneWatcher);
                formatPhoneField();
                phoneField.addTextChangedListener(phoneWatcher);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        };

        phoneField.addTextChangedListener(phoneWatcher);

        // Keeps the layout's hint and appends the localized "optional" word in brackets.
        String optionalHint = phoneField.getHint().toString();
        String optional = getString(R.string.OPTIONAL_HINT);
        phoneField.setHint(optionalHint + " (" + optional + ")");

        loadCountries();
        formatPhoneField();
        loadUser();
    }

    /**
     * The email is checked before anything is saved. In this callback, onSuccess is the branch
     * that reports an invalid email and stops. onProgress adds the app version and flavor to the
     * caller's map and calls the cloud function. On success the activity closes. On failure the
     * server message is matched to a status text and the fields are reset from the cached values.
     */
    private void saveUserData(final String email, final String username, final Map params)
    {
        Utils.verifyEmailOrRetry(email, this, new CustomCallback() {
            @Override
            public void onSuccess(Object result)
            {
                Utils.showStatusMessage(UserSettings.this, getString(R.string.EMAIL_INVALID), 2);
                Utils.hideProgress(UserSettings.this);
            }

            @Override
            public void onProgress(Object result)
            {
                params.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
                params.put("androidFlavor", Utils.getAppName());
                ParseCloud.callFunctionInBackground("saveUserData", params, new FunctionCallback<Object>() {
                    public void done(final Object object, ParseException e) {
                        Utils.hideProgress(UserSettings.this);

                        if (e == null) {
                            if (object instanceof ParseUser) {
                                final ParseUser user = ((ParseUser) object);
                                Utils.setCurrentUser(user, UserSettings.this);
                                currentUser = user;
                                phone = currentUser.getString("phone");

                                // Utils.countryCode holds a country name, as set by loadCountries
                                // or the picker, and is saved only when not empty.
                                if (Utils.countryCode != null && ! Utils.countryCode.isEmpty())
                                    prefs.setCountry(Utils.countryCode);
                            }

                            // These run for any error-free result, even when the returned object
                            // is not a ParseUser.
                            prefs.setUsername(username);
                            prefs.addAccount(username);

                            Utils.refreshCurrentUser(UserSettings.this, null);
                            // finish is queued on the thread's looper instead of being called
                            // directly, so it runs only after this callback has returned.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 1);

                        } else {
                            // The checks are tried in order and the first match wins. For example,
                            // "phone number taken" fails the username and email tests and shows
                            // PHONE_TAKEN; any message without a matching pair falls through to
                            // ERROR_TRY_LATER.
                            String errorMessage = e.getMessage();
                            if (errorMessage.contains("username") && (errorMessage.contains("taken") || errorMessage.contains("exists"))) {
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.USERNAME_TAKEN), 2);
                                // Puts the last loaded username back on the local user object so
                                // it no longer carries the rejected value.
                                if (UserSettings.this.username != null)
                                    currentUser.setUsername(UserSettings.this.username);
                            } else if (errorMessage.contains("email") && errorMessage.contains("exists")) {
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.EMAIL_TAKEN), 2);
                                if (UserSettings.this.email != null)
                                    currentUser.setEmail(UserSettings.this.email);
                            } else if (errorMessage.contains("once") && errorMessage.contains("month"))
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.CHANGE_ONCE_PER_MONTH), 2);
                            else if (errorMessage.contains("phone") && errorMessage.contains("taken"))
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.PHONE_TAKEN), 2);
                            else
                                Utils.showStatusMessage(UserSettings.this, getString(R.string.ERROR_TRY_LATER), 2);

                            // Resets every field to the values last loaded from the server.
                            fillFields();
                        }
                    }
                });
            }
        });
    }

    /**
     * Parsing is tried only for 6 to 19 characters and when the region is not "UN", the code used
     * by the NO CODE entry. Only a number the library judges valid comes back in INTERNATIONAL
     * format. Short, long, invalid or unparsable input is returned untouched. countryCode must not
     * be null, since equals is called on it.
     */
    private String formatPhoneNumber(String inputtedPhoneNumber, String countryCode)
    {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        if (inputtedPhoneNumber != null && ! inputtedPhoneNumber.isEmpty() && ! countryCode.equals("UN") && inputtedPhoneNumber.length() > 5 && inputtedPhoneNumber.length() < 20) {
            Phonenumber.PhoneNumber parsedPhone;
            try {
                parsedPhone = phoneUtil.parse(inputtedPhoneNumber, countryCode);

                if (phoneUtil.isValidNumber(parsedPhone)) {
                    String fullPhone = phoneUtil.format(parsedPhone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    return fullPhone;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return inputtedPhoneNumber;
    }

    /**
     * The country is first chosen from the network's ISO code, and a saved preference then
     * overrides that choice. After that the picker list is rebuilt around the result.
     */
    private void loadCountries()
    {
        countries = Utils.loadCountries(getApplicationContext());

        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkCountryIso can be empty, for example without a network; the isEmpty test
            // then skips matching. The match uses contains, so the first country whose ISO code
            // includes the network code is taken.
            String countryRegionCode = manager.getNetworkCountryIso().toUpperCase();

            for (Country country : countries) {
                String c_isoCode = country.getIsoCode();
                if (c_isoCode != null && ! countryRegionCode.isEmpty() && c_isoCode.contains(countryRegionCode)) {
                    Utils.countryCode = country.getName();
                    setSelectedCountry(country);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty saved value keeps the network-based choice. "NO CODE" selects a synthetic entry
        // with an empty dial code and the "UN" region, which formatting skips.
        String savedCountry = PrefsRepository.getInstance().getCountry();
        if (! savedCountry.isEmpty()) {
            if (! savedCountry.equals("NO CODE")) {
                for (Country country : countries) {
                    String storedCode = country.getName();
                    if (storedCode != null && storedCode.contains(savedCountry)) {
                        Utils.countryCode = country.getName();
                        setSelectedCountry(country);
                        break;
                    }
                }
            } else {
                Country country = new Country("NO CODE", "", "UN");
                Utils.countryCode = country.getName();
                setSelectedCountry(country);
            }
        }

        // Divider rows are named "none", and the picker ignores clicks on that name.
        Country dividerCountry = new Country("none", "none", "none");
        Country noCodeCountry = new Country("NO CODE", "", "UN");

        List<Country> mainCountries = new ArrayList<>();
        if (selectedCountry != null)
            mainCountries.add(selectedCountry);
        mainCountries.add(dividerCountry);

        // Main countries follow the order of Const.getCountryCodes; for each code only the first
        // country with an equal ISO code is added.
        for (String mainCodes : Const.getCountryCodes()) {
            for (Country country : countries) {
                if (mainCodes.equals(country.getIsoCode())) {
                    mainCountries.add(country);
                    break;
                }
            }
        }

        mainCountries.add(noCodeCountry);
        mainCountries.add(dividerCountry);
        mainCountries.addAll(countries);

        // Replaces the plain list with the arranged one; fillFields and the picker both use this
        // version.
        countries = mainCountries;
        countryCodeField.setEnabled(true);
    }

    /**
     * To restore the phone, the first entry in countries whose non-empty dial code begins the
     * stored number is selected and stripped. Because the selected country is listed first, it is
     * tried first. For example, "+4930123" with "+49" selected gives "30123".
     */
    private void fillFields()
    {
        usernameField.setText(username);
        emailField.setText(email);

        String phoneString;
        if (phone != null && ! phone.isEmpty()) {
            // Without a matching dial code the phone field stays empty
            phoneString = "";
            for (Country country : countries) {
                String countryCode = country.getPrefix();
                if (! countryCode.isEmpty() && phone.startsWith(countryCode)) {
                    phoneString = phone.substring(countryCode.length(), phone.length());
                    setSelectedCountry(country);
                    break;
                }
            }
        } else
            phoneString = phone;

        phoneField.setText(phoneString);
    }

    /**
     * The list is shown in a plain AlertDialog. Choosing any row except a divider sets
     * Utils.countryCode to that country's name, selects it and closes the dialog.
     */
    private void showCountryDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setIcon(R.mipmap.logo);

        View dialogLayout = getLayoutInflater().inflate(R.layout.country_list, (ViewGroup) findViewById(R.id.country_list_root));
        final ListView l = (ListView) dialogLayout.findViewById(R.id.list);
        l.setAdapter(new CountryAdapter(getApplicationContext(), countries));

        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Country country = (Country) l.getItemAtPosition(position);
                if (! country.getName().equals("none")) {
                    Utils.countryCode = country.getName();
                    setSelectedCountry(country);
                    dialog.hide();
                    dialog.dismiss();
                }
            }
        });

        dialog.setView(dialogLayout);
        dialog.show();
    }

    /**
     * The progress indicator stays up until a ParseUser arrives. The onSuccess branch calls
     * loadUser again, so the refresh repeats until onProgress delivers a user, which then fills
     * the cached values and the fields.
     */
    private void loadUser()
    {
        Utils.showProgress(UserSettings.this);

        Utils.refreshCurrentUser(this, new CustomCallback() {
            @Override
            public void onSuccess(Object result)
            {
                loadUser();
            }

            @Override
            public void onProgress(Object result)
            {
                if (result instanceof ParseUser) {
                    currentUser = (ParseUser) result;
                    username = currentUser.getUsername();
                    email = currentUser.getEmail();
                    phone = currentUser.getString("phone");
                    Utils.hideProgress(UserSettings.this);
                    fillFields();
                }
            }
        });
    }

    /**
     * Without a user the screen simply closes.
     */
    private void submitChanges()
    {
        if (currentUser == null) {
            finish();
            return;
        }

        boolean valid = true;
        boolean needsToBeSent = false;

        String oldUsername = currentUser.getUsername();
        String oldEmail = currentUser.getEmail();
        String oldPhone = currentUser.getString("phone");

        // Usernames and emails are compared and sent in lowercase and trimmed form.
        String newUsername = usernameField.getText().toString().trim().toLowerCase();
        String newEmail = emailField.getText().toString().toLowerCase().trim();
        String newPhone = phoneField.getText().toString().trim();

        // The selected dial code is joined with the typed text and reduced with
        // Utils.extractDigits. The check below adds a leading '+' to any result of two or more
        // characters that has none, so "4930123" becomes "+4930123".
        if (! newPhone.isEmpty()) {
            String countryCode = selectedCountry != null ? selectedCountry.getPrefix() : "";
            newPhone = Utils.extractDigits(countryCode + newPhone);
        }

        if (newPhone.length() > 1 && newPhone.charAt(0) != '+')
            newPhone = "+" + newPhone;

        // Each check runs only if the earlier ones passed, so only the first problem is shown as
        // an alert.
        if (newUsername.length() < 4) {
            Utils.showAlert(getString(R.string.ERROR), getString(R.string.USERNAME_TOO_SHORT), this);
            valid = false;
        }

        if (valid) {
            if (! Utils.isValidUsername(newUsername)) {
                Utils.showAlert(getString(R.string.ERROR), getString(R.string.USERNAME_INVALID), this);
                valid = false;
            }
        }

        if (valid) {
            if (! Utils.isValidEmail(newEmail)) {
                Utils.showAlert(getString(R.string.ERROR), getString(R.string.EMAIL_INVALID), this);
                valid = false;
            }
        }

        if (valid) {
            if (newEmail.isEmpty()) {
                Utils.showAlert(getString(R.string.ERROR), getString(R.string.EMAIL_INVALID), this);
                valid = false;
            }
        }

        if (! valid)
            return;

        // Only changed values go into the map; needsToBeSent records whether anything was added.
        final Map map = new HashMap();

        if (oldUsername != null && ! oldUsername.equals(newUsername)) {
            if (newUsername.length() >= 2) {
                map.put("username", newUsername);
                needsToBeSent = true;
            } else {
                Utils.showAlert(getString(R.string.ERROR), getString(R.string.USERNAME_TOO_SHORT), this);
                needsToBeSent = false;
            }
        }

        // An emptied phone field is never sent, so the stored number stays; a changed number is
        // sent together with the network country.
        if ((oldPhone == null || ! oldPhone.equals(newPhone)) && ! newPhone.isEmpty()) {
            map.put("phone", newPhone);
            map.put("country", Utils.getNetworkCountry(this));
            needsToBeSent = true;
        }

        // A missing stored email always counts as a change.
        if (oldEmail == null || ! oldEmail.equals(newEmail)) {
            map.put("email", newEmail);
            needsToBeSent = true;
        }

        // An account with no email is saved straight away. Otherwise the password is asked for and
        // checked by logging in again with the lowercased username, and saving starts only after
        // that login succeeds. With nothing to send, the screen just closes.
        if (needsToBeSent) {
            if (oldEmail == null || oldEmail.isEmpty()) {
                Utils.showProgress(this);
                saveUserData(newEmail, newUsername, map);

            } else {
                Utils.showTextInputDialog(getString(R.string.ENTER_PASSWORD), this, new CustomCallback() {
                    @Override
                    public void onSuccess(Object result)
                    {
                        // In this dialog callback, onSuccess is the path that reports a wrong
                        // password.
                        super.onSuccess(result);
                        Utils.showStatusMessage(UserSettings.this, getString(R.string.WRONG_PASSWORD), 3);
                    }

                    @Override
                    public void onProgress(Object result)
                    {
                        super.onProgress(result);
                        ParseUser user = Utils.getCurrentUser();
                        if (user != null && result instanceof String) {
                            Utils.showProgress(UserSettings.this);
                            final String password = (String) result;

                            ParseUser.logInInBackground(user.getUsername().toLowerCase(), password, new LogInCallback() {
                                @Override
                                public void done(ParseUser parseUser, ParseException e)
                                {
                                    if (e == null) {
                                        saveUserData(newEmail, newUsername, map);
                                    } else {
                                        // A failed login only removes the progress indicator; the
                                        // form stays open for another try.
                                        Utils.hideProgress(UserSettings.this);
                                    }
                                }
                            });
                        } else
                            Utils.showStatusMessage(UserSettings.this, getString(R.string.ERROR_TRY_LATER), 3);
                    }
                });
            }
        } else
            finish();
    }

    /**
     * Sends the address currently typed in the field, not the saved one, with the app's dotted
     * version in the "version" parameter.
     */
    private void resendVerificationEmail()
    {
        String email = emailField.getText().toString();
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("version", "android/chatapp/" + KUtilsKt.getDottedVersion());

        ParseCloud.callFunctionInBackground("v2:profile.resendEmailVerification", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e)
            {
                if (e == null)
                    Utils.showStatusMessage(UserSettings.this, getString(R.string.VERIFICATION_LINK_SENT), -1);
                else
                    Utils.showStatusMessage(UserSettings.this, getString(R.string.ERROR_TRY_LATER), -1);
            }
        });
    }

    /**
     * Only the selection and its label change; callers set Utils.countryCode themselves. The label
     * is the ISO code's flag, two spaces and the dial code.
     */
    private void setSelectedCountry(Country country)
    {
        String countryIso = country.getIsoCode();
        String dialCode = country.getPrefix();
        selectedCountry = country;

        SpannableString label = Utils.toSpannable(Utils.isoToFlag(countryIso) + "  " + dialCode);
        countryCodeField.setText(label);
    }

    /**
     * Marks the email field red whenever the email is unverified; nothing here sets the color
     * back.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (! Utils.isEmailVerified())
            emailField.setBackgroundColor(getResources().getColor(R.color.red));
    }
}
