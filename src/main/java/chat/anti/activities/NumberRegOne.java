/*
 * First registration screen, where a phone number becomes the username as its country code digits
 * plus the number digits. A country is preselected from the network country, then from the saved
 * country preference, and the user can change it in a picker dialog. Each edit reformats the
 * number with libphonenumber and, for 8 to 14 digits, starts a "checking" animation. Once typing
 * pauses for a second, the "checkUsername" cloud function runs and its answer sets the status text
 * and the continue button. The checking, lastTypeTime and checkingDots fields connect the text
 * watcher, the delayed runnables and the callbacks. Continue opens RegTwo, or LoginActivity when
 * the saved accounts rule out a new one.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chat.anti.Const;
import chat.anti.adapters.CountryAdapter;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.Utils;
import chat.anti.objects.Country;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NumberRegOne extends BaseDesignActivity {

    /**
     * Shared libphonenumber instance used by formatNumber to parse, validate and format numbers.
     */
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    /**
     * Runs the dot animation; startChecking clears its queue so only one animation loop is active.
     */
    private final Handler checkingHandler = new Handler();
    /**
     * Kept in a field so afterTextChanged can detach and reattach this same watcher around its own
     * setText.
     */
    private TextWatcher phoneWatcher;
    private Button continueButton;
    private TextView countryCode;
    private EditText phoneField;
    /**
     * Set only by selectCountry; null until a country is chosen, in which case the text in the
     * country field supplies the code.
     */
    private Country selectedCountry;
    /**
     * Holds the raw list from Utils.loadCountries, then initCountries replaces it with the ordered
     * list the picker shows.
     */
    private List countries;
    private TextView usernameStatus;
    /**
     * True while a check is pending; every status method clears it, which stops the animation and
     * makes a pending delayed check do nothing.
     */
    private boolean checking;
    /**
     * Dot counter for the checking animation, cycling from 0 to 4.
     */
    private int checkingDots;
    /**
     * Time in milliseconds of the latest edit; the delayed runnable compares the current time
     * against it.
     */
    private long lastTypeTime;

    /**
     * Formats the country prefix together with the typed text, then strips the prefix again so the
     * field holds only the national part. For example, with prefix "+44" a valid number formatted
     * as "+44 20 7946 0000" leaves " 20 7946 0000" in the field. When formatNumber leaves the text
     * unchanged, stripping restores exactly what was typed.
     */
    private void formatPhoneField() {

        if (selectedCountry != null) {

            String phoneNumStr = phoneField.getText().toString();

            String countryCodeStr = selectedCountry.getPrefix();

            phoneNumStr = formatNumber(countryCodeStr + phoneNumStr, selectedCountry.getIsoCode());

            if (phoneNumStr.startsWith(countryCodeStr)) {
                phoneNumStr = phoneNumStr.substring(countryCodeStr.length(), phoneNumStr.length());
            }

            phoneField.setText(phoneNumStr);
            // setText moves the cursor, so it is put back at the end to keep typing natural.
            phoneField.setSelection(phoneNumStr.length());

        }

    }

    /**
     * The typed number as a username: the digits of the phone code and the number. The selected
     * country's code takes precedence over the text in the country field.
     */
    private String typedUsername() {
        return Utils.extractDigits((selectedCountry != null ? selectedCountry.getPrefix() : countryCode.getText().toString().trim())
                + phoneField.getText().toString().trim());
    }

    private void checkUsername() {

        // Captured so the callback can tell whether the reply still matches the current text.
        final String username = typedUsername();

        // Utils.isValidUsername refuses all-digit names, which every number here is.
        if (username.matches("[0-9]+")) {

            Map<String, String> params = new HashMap<String, String>();
            params.put("username", username);
            // The app version code and flavor name go along with the username.
            params.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
            params.put("androidFlavor", Utils.getAppName());

            ParseCloud.callFunctionInBackground("checkUsername", params, new FunctionCallback<Object>() {
                public void done(Object resultObj, ParseException e) {

                    // A reply for a number that has since been edited is ignored.
                    if (!typedUsername().equals(username)) {
                        return;
                    }

                    if (e == null) {
                        if (resultObj instanceof String) {
                            String result = (String) resultObj;

                            // "taken" is tested before "available"; any other string, or a
                            // non-string result, leaves the status and button as they are.
                            if (result.contains("taken")) {
                                showUsernameTaken();
                            } else if (result.contains("available")) {
                                showUsernameAvailable();
                            }

                        }

                    } else {
                        // On a call error the status is hidden; the button stays disabled, since
                        // every edit disables it.
                        hideUsernameStatus();
                    }

                }
            });

        } else {

            // Reached for anything that is not all digits, including an empty string.
            showUsernameFormatError();
        }

    }

    /**
     * Returns the input unchanged unless the region is not "UN", the length is 6 to 19 characters,
     * and the parsed number is valid; only then is it rewritten in INTERNATIONAL format. Parse
     * failures are caught and logged, and the input is kept.
     */
    private String formatNumber(String x, String regionCodeStr) {
        String number = x;

        // "UN" is the region of the "NO CODE" entry created in initCountries, so numbers without a
        // country are never reformatted.
        if (number != null && !number.isEmpty() && !regionCodeStr.equals("UN")) {
            try {
                if (number.length() > 5 && number.length() < 20) {

                    Phonenumber.PhoneNumber pn = phoneUtil.parse(number, regionCodeStr);

                    if (phoneUtil.isValidNumber(pn)) {
                        number = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return number;
    }

    private void initCountries() {

        countries = Utils.loadCountries(getApplicationContext());

        try {

            // The network country ISO picks the first guess. Any failure is only logged.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // The ISO code is upper-cased to match the country list.
            String pref = tm.getNetworkCountryIso().toUpperCase();

            for (Iterator iterator = countries.iterator(); iterator.hasNext(); ) {

                Country c = (Country) iterator.next();

                // The isEmpty check matters: contains("") is true for every code, so an empty
                // network ISO would otherwise select the first country.
                if (!pref.isEmpty() && c.getIsoCode().toUpperCase().contains(pref)) {
                    Utils.lastMessage = c.getName();
                    selectCountry(c);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The saved preference is matched against country names by substring, not ISO codes, and a
        // match here replaces the network-based choice.
        String lang = PrefsRepository.getInstance().getCountry();
        lang = lang.toUpperCase();

        if (!lang.isEmpty()) {

            if (!lang.equals("NO CODE")) {

                for (Iterator iterator = countries.iterator(); iterator.hasNext(); ) {
                    Country c = (Country) iterator.next();

                    if (c.getName().toUpperCase().contains(lang)) {
                        Utils.lastMessage = c.getName();
                        selectCountry(c);
                        break;
                    }

                }
            } else {
                // Pseudo-country with an empty prefix and region "UN", so the typed text alone
                // forms the username.
                Country c = new Country("NO CODE", "", "UN");
                Utils.lastMessage = c.getName();
                selectCountry(c);
            }

        }

        // The "none" entries act as separators; the picker ignores taps on them.
        Country none = new Country("none", "none", "none");
        Country noCode = new Country("NO CODE", "", "UN");

        List countriesArrayList = new ArrayList();
        // Whatever is selected at this point goes first; nothing is added when nothing matched
        // above.
        if (selectedCountry != null) {
            countriesArrayList.add(selectedCountry);
        }
        countriesArrayList.add(none);

        // Countries named in Const.getCountryCodes come next, in that array's order, each found by
        // exact ISO match.
        for (String cc : Const.getCountryCodes()) {

            for (Iterator iterator = countries.iterator(); iterator.hasNext(); ) {

                Country country = (Country) iterator.next();

                if (cc.equals(country.getIsoCode())) {
                    countriesArrayList.add(country);
                    break;
                }
            }

        }

        // The final order is: the selected country (if any), a separator, the preferred countries,
        // NO CODE, a separator, then the full list, so entries repeat.
        countriesArrayList.add(noCode);
        countriesArrayList.add(none);
        countriesArrayList.addAll(countries);

        countries = countriesArrayList;

        // Disabled in onCreate until now, so the picker never opens before the list is built.
        countryCode.setEnabled(true);

    }

    private void goToNextStep() {

        // Does not recheck availability; it relies on the continue button being enabled only after
        // an "available" reply.
        String username = typedUsername();

        if (!username.isEmpty()) {

            if (null != selectedCountry) {
                Utils.lastMessage = selectedCountry.getName();
            }

            openNextScreen(username);

        }
    }

    private void openNextScreen(String username) {

        List accounts = PrefsRepository.getInstance().getAccounts();

        // Goes on to RegTwo when there are no saved accounts, when this username is already one of
        // them, or when there is only one. With two saved accounts ["a", "b"] and a new number,
        // the user is sent to login instead.
        if (accounts.isEmpty() || accounts.contains(username) || accounts.size() < 2) {

            // Registration progress is recorded before the next screen opens.
            PrefsRepository.getInstance().setPassedRegOne(true);

            Utils.logFlurryEvent("TEST finished first screen (number)", NumberRegOne.this);

            Intent i = new Intent(NumberRegOne.this, RegTwo.class);
            i.putExtra("username", username);
            startActivity(i);

        } else {

            Intent i = new Intent(NumberRegOne.this, LoginActivity.class);
            i.putExtra("stick_to_mainacc", true);
            startActivity(i);

        }
    }

    private void showCountryPicker() {

        // Shows the same list object that initCountries built.
        AlertDialog alert = new AlertDialog.Builder(NumberRegOne.this).create();
        alert.setIcon(R.mipmap.logo);

        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.country_list, (ViewGroup) findViewById(R.id.country_list_root));
        final ListView list = (ListView) convertView.findViewById(R.id.list);
        list.setAdapter(new CountryAdapter(getApplicationContext(), countries));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Country c = (Country) list.getItemAtPosition(position);
                // Separator rows keep the dialog open; any other row selects that country and
                // closes it.
                if (!c.getName().equals("none")) {
                    selectCountry(c);
                    alert.hide();
                    alert.dismiss();
                }
            }
        });

        alert.setView(convertView);
        alert.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numbe_reg_one);

        try {
            // Keeps the keyboard hidden on open; any failure is only logged.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Utils.logFlurryEvent("TEST first screen (enter phone)", NumberRegOne.this);

        countryCode = (EditText) findViewById(R.id.country_code);
        phoneField = (EditText) findViewById(R.id.phonefield);
        continueButton = (Button) findViewById(R.id.continue_btn);
        TextView loginbtn = (TextView) findViewById(R.id.loginbtn);
        usernameStatus = (TextView) findViewById(R.id.username_available_status);
        usernameStatus.setVisibility(View.INVISIBLE);

        loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NumberRegOne.this, LoginActivity.class));
            }
        });

        // Stays disabled until initCountries finishes at the end of onCreate.
        countryCode.setEnabled(false);

        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });

        phoneWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                try {

                    String username = typedUsername();

                    // Every edit restamps the time, clears checking and disables continue, so any
                    // change needs a fresh availability check.
                    lastTypeTime = new Date().getTime();
                    checking = false;
                    disableContinue();

                    // Only usernames of 8 to 14 digits are checked; for example, 7 or 15 digits
                    // just hide the status.
                    if (username.length() >= 8 && username.length() <= 14) {

                        // checking was cleared just above, so startChecking runs on every
                        // qualifying edit and restarts the dot animation.
                        if (!checking) {
                            startChecking();
                        }

                        checking = true;

                        // check only once the user has stopped typing for a second
                        new Handler().postDelayed(new Runnable() {
                            public void run() {

                                long currTypeTime = new Date().getTime();

                                if (currTypeTime - lastTypeTime >= 1000) {

                                    if (checking) {
                                        checkUsername();
                                    }

                                }

                            }
                        }, 1010);

                    } else {
                        hideUsernameStatus();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Without detaching, the setText in formatPhoneField would fire this watcher again
                // and recurse; it also means reformatting does not restart the timer.
                NumberRegOne.this.phoneField.removeTextChangedListener(NumberRegOne.this.phoneWatcher);

                formatPhoneField();

                NumberRegOne.this.phoneField.addTextChangedListener(NumberRegOne.this.phoneWatcher);

            }
        };

        phoneField.addTextChangedListener(phoneWatcher);

        // Continue starts disabled; initCountries runs last because selectCountry writes to the
        // countryCode view found above.
        disableContinue();

        initCountries();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Shared static screen flags: "none" and not visible while paused, "register1phone" and
        // visible while resumed.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;

    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.currentScreen = "register1phone";
        Utils.screenVisible = true;

    }

    /**
     * The only path that enables continue; clearing checking ends the animation loop.
     */
    public void showUsernameAvailable() {
        checking = false;
        usernameStatus.setVisibility(View.VISIBLE);
        String str = getString(R.string.USERNAME_AVAILABLE);
        usernameStatus.setText(str);
        usernameStatus.setTextColor(getResources().getColor(R.color.light_green));

        enableContinue();
    }

    public void showUsernameTaken() {
        checking = false;
        usernameStatus.setVisibility(View.VISIBLE);
        String str = getString(R.string.USERNAME_TAKEN);
        usernameStatus.setText(str);
        usernameStatus.setTextColor(getResources().getColor(R.color.red));

        disableContinue();
    }

    /**
     * Removes queued frames so repeated starts never run two loops, and restarts the dots from
     * zero.
     */
    public void startChecking() {
        checkingHandler.removeCallbacksAndMessages(null);
        checkingDots = 0;
        animateChecking();
    }

    /**
     * Every 400 ms while checking, shows the CHECKING text with 0, 1, 2, then 3 dots. When the
     * counter reaches 4 it resets and that frame has no dots, so a bare frame appears twice before
     * the cycle repeats.
     */
    public void animateChecking() {
        checkingHandler.postDelayed(new Runnable() {

            public void run() {

                if (checking) {

                    usernameStatus.setVisibility(View.VISIBLE);
                    usernameStatus.setTextColor(getResources().getColor(R.color.gray));

                    StringBuilder str = new StringBuilder(getString(R.string.CHECKING));

                    if (checkingDots < 4) {
                        for (int i = 0; i < checkingDots; i++) {
                            str.append(".");
                        }
                        checkingDots++;
                    } else {
                        checkingDots = 0;
                    }

                    usernameStatus.setText(str.toString());

                    // Reschedules itself only while checking is still true; once any status method
                    // clears it, the loop ends.
                    if (checking) {
                        animateChecking();
                    }

                }

            }
        }, 400);
    }

    /**
     * Clears checking and hides the text, but leaves the continue button as it is.
     */
    public void hideUsernameStatus() {
        checking = false;
        usernameStatus.setVisibility(View.INVISIBLE);
    }

    public void showUsernameFormatError() {
        checking = false;
        usernameStatus.setVisibility(View.VISIBLE);
        String str = getString(R.string.USERNAME_FORMAT_ERROR);
        usernameStatus.setText(str);
        usernameStatus.setTextColor(getResources().getColor(R.color.red));

        disableContinue();
    }

    /**
     * Gray background and disabled; enableContinue swaps in the green background. The text stays
     * white in both.
     */
    public void disableContinue() {
        continueButton.setEnabled(false);
        continueButton.setBackground(ExtensionsKt.getDrawableCompat(NumberRegOne.this, R.drawable.rounded_5dp_gray));
        continueButton.setTextColor(getResources().getColor(R.color.white));
    }

    public void enableContinue() {
        continueButton.setEnabled(true);
        continueButton.setBackground(ExtensionsKt.getDrawableCompat(NumberRegOne.this, R.drawable.rounded_5dp_green));
        continueButton.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Stores the country for typedUsername and formatting, and shows Utils.isoToFlag of its ISO
     * code, two spaces and its prefix in the country field. The typed number is not reformatted or
     * rechecked here.
     */
    private void selectCountry(Country country) {

        String locale = country.getIsoCode();
        String cc = country.getPrefix();

        selectedCountry = country;

        Utils.lastMessage = country.getName();

        SpannableString spanStr = Utils.toSpannable(Utils.isoToFlag(locale) + "  " + cc);

        countryCode.setText(spanStr);

    }
}
