/*
 * Collects an optional phone number with a country prefix during registration, then saves it
 * through a Parse cloud function and opens the main slider screen. onCreate wires the views and
 * calls initCountry, which preselects a country and builds the reordered list that
 * showCountryDialog displays. The phone field's watcher enables or disables the continue button.
 * Continue calls submitPhone(true) and the skip menu item calls submitPhone(false), and both end
 * in openMainScreen. The user comes from a cache, or is requested through restoreLogin when the
 * cache is empty and stored by onUserLoaded.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chat.anti.Const;
import chat.anti.adapters.CountryAdapter;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Country;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegSix extends BaseDesignActivity implements UserCallback {
    /**
     * Shows the chosen country as text written by applyCountry; tapping it opens the country
     * dialog, and submitPhone reads its text as the number's prefix.
     */
    private EditText countryCodeField;
    private EditText phoneField;
    private ParseUser user;
    /**
     * Set only by applyCountry; initCountry places it first in the dialog list.
     */
    private Country selectedCountry;
    private Button continueButton;
    /**
     * Starts as the list from Utils.loadCountries and is then replaced by initCountry's reordered
     * list, which includes header and separator entries.
     */
    private List countries;
    /**
     * This field and notificationCount are read from the launching intent in onCreate and passed
     * on unchanged by openMainScreen.
     */
    private boolean retentionNotification;
    private int notificationCount;

    /**
     * Called in onCreate and whenever the trimmed phone text is 5 characters or fewer, so continue
     * starts disabled.
     */
    private void disableContinueButton() {
        continueButton.setEnabled(false);
        continueButton.setTextColor(getResources().getColor(R.color.white));
        continueButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_gray));
    }

    private void enableContinueButton() {
        continueButton.setEnabled(true);
        continueButton.setTextColor(getResources().getColor(R.color.white));
        continueButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_green));
    }


    /**
     * Runs two selection passes in order. The network-country match is applied first, then a
     * stored preference, if present, calls applyCountry again and overrides it. Any exception in
     * the network pass, for example from the telephony service, is caught so the preference pass
     * and list building still run.
     */
    private void initCountry() {
        countries = Utils.loadCountries(getApplicationContext());
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceCountry = telephonyManager.getNetworkCountryIso().toUpperCase();
            for (Object o : countries) {
                Country country = (Country) o;
                // Matches by containment, so the first country in load order whose ISO code
                // contains the uppercased network ISO wins. An empty network ISO matches nothing.
                if (!deviceCountry.isEmpty() && country.getIsoCode() != null && (country.getIsoCode().contains(deviceCountry))) {
                    Utils.lastMessage = country.getIsoCode();
                    applyCountry(country);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String prefCountryCode = PrefsRepository.getInstance().getCountry();
        if (prefCountryCode != null && !prefCountryCode.isEmpty()) {
            // The stored "NO CODE" value selects a synthetic entry that is not in the loaded list.
            if (!prefCountryCode.equals("NO CODE")) {
                for (Object o : countries) {
                    Country country = (Country) o;
                    // getIsoCode() is lowercased before comparing, so the stored value must be
                    // lowercase to match.
                    if (country.getIsoCode().toLowerCase().equals(prefCountryCode)) {
                        Utils.lastMessage = country.getIsoCode();
                        applyCountry(country);
                        break;
                    }
                }
            } else {
                Country noCode = new Country("NO CODE", "", "UN");
                Utils.lastMessage = noCode.getIsoCode();
                applyCountry(noCode);
            }
        }
        // Selected country and the popular codes come first, followed by the full list
        Country noPrefixes = new Country("none", "none", "none");
        Country noCode = new Country("NO CODE", "", "UN");
        List newCodes = new ArrayList();
        // This is null when neither pass applied a country; the dialog's click handler skips null
        // items.
        newCodes.add(this.selectedCountry);
        newCodes.add(noPrefixes);
        // For each code from Const.getCountryCodes, in that order, the first country whose ISO
        // code equals it exactly is appended. These countries appear again in the full list added
        // below.
        for (String prefix : Const.getCountryCodes()) {
            for (Object o : countries) {
                Country country = (Country) o;
                if (prefix.equals(country.getIsoCode())) {
                    newCodes.add(country);
                    break;
                }
            }
        }
        newCodes.add(noCode);
        newCodes.add(noPrefixes);
        newCodes.addAll(countries);
        countries = newCodes;
        // Enabled only after the list is built, because the dialog reads this.countries.
        countryCodeField.setEnabled(true);
    }

    /**
     * With useRealPhone and a loaded user, it sends the number and waits for the server before
     * navigating. Without a user, it only starts restoreLogin, and the number is not sent in that
     * call. With useRealPhone false, it skips saving the phone entirely.
     */
    private void submitPhone(boolean useRealPhone) {
        if (useRealPhone) {
            if (user != null) {
                Utils.showProgress(this);
                String phoneRaw = phoneField.getText().toString();
                String countryCode = countryCodeField.getText().toString();
                // The country field holds applyCountry's display text, so the prefix is joined
                // with the typed number and passed through Utils.extractDigits before a plus sign
                // is added.
                phoneRaw = countryCode + phoneRaw;
                phoneRaw = "+" + Utils.extractDigits(phoneRaw);
                Map params = new HashMap();
                params.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
                params.put("phone", phoneRaw);
                String country = Utils.getNetworkCountry(this);
                if (country != null && !country.isEmpty()) {
                    params.put("country", country);
                }

                params.put("androidFlavor", Utils.getAppName());
                // Sends the app version code, the phone, the network country when one is known,
                // and the app flavor.
                ParseCloud.callFunctionInBackground("saveUserData", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object result, ParseException e) {
                        if (e == null) {
                            PrefsRepository.getInstance().setPassedRegSix(true);
                            PrefsRepository.getInstance().setLoggedIn(true);
                            PrefsRepository.getInstance().setAutologin(true);
                            Utils.logFlurryEvent("finished sixth screen (number)", RegSix.this);
                            RegSix.this.openMainScreen();
                        } else {
                            String message = e.getMessage();
                            // A server error message containing both "phone" and "taken" gets the
                            // specific PHONE_TAKEN status. Every other error goes to the generic
                            // handler.
                            if (message != null && message.contains("phone") && message.contains("taken")) {
                                Utils.showStatusMessage(RegSix.this, RegSix.this.getString(R.string.PHONE_TAKEN), 2);
                            } else {
                                Utils.handleParseError(e, RegSix.this);
                            }
                        }

                        // Runs after both success and failure, so it pairs with the showProgress
                        // call above.
                        Utils.refreshUi(RegSix.this);
                    }
                });
            } else {
                Utils.showProgress(this);
                Utils.restoreLogin(this);
            }
        } else {
            // Unlike a successful save, skipping sets the passed and logged-in flags but leaves
            // autologin unset.
            PrefsRepository.getInstance().setPassedRegSix(true);
            PrefsRepository.getInstance().setLoggedIn(true);
            Utils.logFlurryEvent("skipped sixth screen (number)", this);
            this.openMainScreen();
        }

    }

    /**
     * Builds a new dialog on each tap over the current countries list. Any failure while building
     * or showing it is reported with the ERROR_TRY_LATER status.
     */
    private void showCountryDialog() {
        try {
            AlertDialog dialog = (new AlertDialog.Builder(this)).create();
            dialog.setIcon(R.mipmap.logo);
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.country_list, (ViewGroup) this.findViewById(R.id.country_list_root));
            final ListView listView = (ListView) dialogView.findViewById(R.id.list);
            CountryAdapter adapter = new CountryAdapter(this.getApplicationContext(), this.countries);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    Country country = (Country) listView.getItemAtPosition(position);
                    if (country != null) {
                        String code = country.getIsoCode();
                        // A null ISO code is treated as empty, so such an entry is still applied;
                        // only "none" separators are ignored.
                        if (code == null) {
                            code = "";
                        }

                        if (!code.equals("none")) {
                            RegSix.this.applyCountry(country);
                            dialog.hide();
                            dialog.dismiss();
                        }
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
     * Stores the user's email before leaving. The try keeps a failure here, such as a missing user
     * on the skip path, from blocking navigation.
     */
    private void openMainScreen() {
        try {
            PrefsRepository.getInstance().setRegEmail(user.getEmail());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent newIntent = new Intent(this, MainSliderActivity.class);
        // CLEAR_TOP plus finish removes this screen, so back does not return to it. The from_reg
        // extra marks arrival from registration.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("from_reg", true);
        newIntent.putExtra("retention_notification", this.retentionNotification);
        newIntent.putExtra("notificationCount", this.notificationCount);
        this.startActivity(newIntent);
        this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        this.finish();
    }

    /**
     * The field shows the encoded ISO code, two spaces, and the prefix. submitPhone later reads
     * this same text to build the number.
     */
    private void applyCountry(Country country) {
        String code = country.getIsoCode();
        String countryName = country.getPrefix();
        this.selectedCountry = country;
        SpannableString text = Utils.toSpannable(Utils.encodeText(code) + "  " + countryName);
        countryCodeField.setText(text);
    }

    /**
     * This pairs with the showProgress call made before restoreLogin in onCreate or submitPhone.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
        Utils.refreshUi(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_reg_six);
        Utils.logFlurryEvent("sixth screen (enter number)", this);
        this.retentionNotification = this.getIntent().getBooleanExtra("retention_notification", false);
        this.notificationCount = this.getIntent().getIntExtra("notificationCount", 0);
        // Despite its variable name, this view only opens the privacy warning when tapped.
        TextView remoteConfigTest = (TextView) this.findViewById(R.id.warrantybutton);
        this.countryCodeField = (EditText) this.findViewById(R.id.country_code);
        this.phoneField = (EditText) this.findViewById(R.id.phonefield);
        this.continueButton = (Button) this.findViewById(R.id.continue_btn);
        TextView regPolicy = (TextView) this.findViewById(R.id.regPolicy);
        regPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openPrivacyPolicy(RegSix.this);
            }
        });
        this.phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String inputText = s.toString().trim().toLowerCase();
                    int phoneLength = inputText.length();
                    // The trimmed length must exceed 5. For example, "12345" keeps continue
                    // disabled and "123456" enables it.
                    if (phoneLength > 5) {
                        RegSix.this.enableContinueButton();
                    } else {
                        RegSix.this.disableContinueButton();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // This must run after the views are found, because applyCountry writes to
        // countryCodeField.
        this.initCountry();
        this.countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegSix.this.showCountryDialog();
            }
        });
        remoteConfigTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showPrivacyWarning(RegSix.this);
            }
        });
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegSix.this.submitPhone(true);
            }
        });
        this.disableContinueButton();
        this.user = Utils.getCachedUser();
        this.phoneField.requestFocus();
        // With no cached user, progress is shown until onUserLoaded stores one.
        if (this.user == null) {
            Utils.showProgress(this);
            Utils.restoreLogin(this);
        }

        String optional = this.getString(R.string.OPTIONAL_HINT);
        // No space is inserted before the parenthesis, so the hint reads as NUMBER_HINT directly
        // followed by "(OPTIONAL_HINT)".
        String phoneHint = this.getString(R.string.NUMBER_HINT) + "(" + optional + ")";
        this.phoneField.setHint(phoneHint);
        AnalyticsHelper.logEvent("oldregfix_reg_six", this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_regsix, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The skip item bypasses the phone save but still opens the main screen.
        if (id == R.id.skip) {
            this.submitPhone(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These shared fields record which screen is in the foreground. onResume sets them to
        // "register6" and visible, and onPause clears them.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.currentScreen = "register6";
        Utils.screenVisible = true;
    }
}
