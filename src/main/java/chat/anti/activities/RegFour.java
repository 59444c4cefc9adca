/*
 * Collects which genders the user is interested in and which languages they speak, saves both on
 * the Parse user, then opens RegFive. Eleven fixed labels map by index onto the languages list
 * that loadLanguages builds: the device locale first, then defaults. Extra languages chosen in
 * MyLanguagesActivity return in selectedLangs, are merged in by collectLanguages and are counted
 * on the "more" label. Every selection change ends in updateContinueState, which enables continue
 * only when an interest is chosen and at least one language is collected. onCreate must bind all
 * views before loadLanguages and selectBoth run, because both of them touch the labels and the
 * button.
 */
package chat.anti.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Country;
import chat.anti.objects.Language;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegFour extends BaseDesignActivity implements UserCallback {

    private ParseUser user;
    /**
     * Codes returned by MyLanguagesActivity under request 1023; starts as an empty list.
     * langsApplied records whether they have already been applied to the visible toggles.
     */
    private List<String> selectedLangs;
    private TextView bothLabel;
    private TextView femaleLabel;
    private TextView maleLabel;

    private TextView languageOne;
    private TextView languageTwo;
    private TextView languageThree;
    private TextView languageFour;
    private TextView languageFive;
    private TextView languageSix;
    private TextView languageSeven;
    private TextView languageEight;
    private TextView languageNine;
    private TextView languageTen;
    private TextView languageEleven;
    /**
     * Bound to the lang_twelve view; tapping it opens the full language picker.
     */
    private TextView moreLanguagesLabel;

    private Button continueButton;

    /**
     * True once one of the three interest options has been picked; required for continue.
     */
    private boolean interestSelected = false;

    private boolean likesFemale;
    private boolean likesMale;

    private List<Country> countries;
    /**
     * Network country ISO in upper case, used only to look up Utils.countryCode.
     */
    private String countryCode;
    private List<Language> languages;
    /**
     * Overwritten with collectLanguages() on every save attempt.
     */
    private List<String> userLangs;

    private boolean retentionNotification;
    private int notificationCount;

    /**
     * Reset to false on each picker result and set to true after refreshLanguageViews applies
     * selectedLangs, so later manual toggles are not overwritten.
     */
    private boolean langsApplied;

    /**
     * Clears both interest flags, grays all three labels and disables continue; the selectBoth
     * call that follows in onCreate then sets the default.
     */
    private void resetSelections() {

        interestSelected = false;

        likesFemale = false;
        likesMale = false;

        bothLabel.setTextColor(getResources().getColor(R.color.gray));
        maleLabel.setTextColor(getResources().getColor(R.color.gray));
        femaleLabel.setTextColor(getResources().getColor(R.color.gray));

        disableContinue();

    }

    /**
     * The index matches label order, so tapping languageThree flips languages.get(2). The labels
     * and the button state are then recomputed.
     */
    private void toggleLanguage(int position) {
        languages.get(position).setEnabled(!languages.get(position).isEnabled());
        refreshLanguageViews();
        updateContinueState();
    }

    /**
     * Returns the lowercase codes of enabled visible languages, then adds every selectedLangs
     * entry whose code is not visible. The toggle alone decides visible codes. Example: EN enabled
     * and selectedLangs ["es","sv"]: "es" is visible and skipped, "sv" is added, giving
     * ["en","sv"]. Added entries keep their original case.
     */
    private List<String> collectLanguages() {

        List<String> newLangs = new ArrayList<>();
        List<String> speakenLangs = new ArrayList<>();

        for (Language language : languages) {
            if (language.isEnabled()) {
                newLangs.add(language.getCode().toLowerCase());
            }
            speakenLangs.add(language.getCode().toLowerCase());
        }

        if (selectedLangs != null && !selectedLangs.isEmpty()) {
            for (String lang : selectedLangs) {
                if (!speakenLangs.contains(lang.toLowerCase())) {
                    newLangs.add(lang);
                }
            }
        }

        return newLangs;
    }

    private void disableContinue() {
        continueButton.setEnabled(false);
        continueButton.setTextColor(getResources().getColor(R.color.white));
        continueButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_gray));
    }

    private void enableContinue() {
        continueButton.setEnabled(true);
        continueButton.setTextColor(getResources().getColor(R.color.white));
        continueButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_green));
    }

    /**
     * Loads countries and matches the network country ISO. The first country whose ISO code
     * contains it becomes Utils.countryCode; an empty ISO matches nothing. Exceptions are caught,
     * so a telephony failure does not stop language loading.
     */
    private void loadLanguages() {

        countries = Utils.loadCountries(getApplicationContext());

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getNetworkCountryIso().toUpperCase();

            for (Country country : countries) {
                if (country.getIsoCode() != null) {
                    if (!countryCode.isEmpty() && country.getIsoCode().contains(countryCode)) {
                        Utils.countryCode = country.getIsoCode();
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Builds the locale followed by the defaults, skipping a case-insensitive duplicate of the
        // locale and stopping at eleven. Locale "de" gives de, EN, ES, IT, FR, RU, PT, zh-Hans,
        // KO, JA, AR. Locale "sv" gives sv plus the first ten defaults, dropping AR.
        String locale = KUtilsKt.getLocaleCode();
        List<String> prelangs = new ArrayList<>(Arrays.asList("EN", "ES", "DE", "IT", "FR", "RU", "PT", "zh-Hans", "KO", "JA", "AR"));

        // The device language comes first, followed by the default languages
        List<String> afterLangs = new ArrayList<>();
        afterLangs.add(locale);

        for (String prelang : prelangs) {
            if (!prelang.toLowerCase().equals(locale.toLowerCase()) && afterLangs.size() < 11) {
                afterLangs.add(prelang);
            }
        }

        languages = Utils.toLanguages(afterLangs);

        // The device language (index 0) starts enabled, so a language is already collected before
        // the user taps anything.
        languages.get(0).setEnabled(true);

        // The labels are filled by fixed indexes 0 to 10, so they are refreshed only when exactly
        // eleven languages are present.
        if (languages.size() == 11) {
            refreshLanguageViews();
        }
    }

    /**
     * Writes the collected languages and both interest flags, then saves in the background. On
     * success the step is marked passed, RegFive opens, and this activity finishes. With no user
     * nothing is saved: login restoration starts and an error is shown.
     */
    private void saveProfile() {

        userLangs = collectLanguages();

        if (user != null) {

            Utils.showProgress(this);
            user.put("userLangs", userLangs);
            user.put("likesFemale", likesFemale);
            user.put("likesMale", likesMale);

            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {

                        PrefsRepository.getInstance().setPassedRegFour(true);

                        Utils.logFlurryEvent("finished fourth screen (interested/languages)", RegFour.this);
                        Intent next = new Intent(RegFour.this, RegFive.class);
                        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        next.putExtra("retention_notification", retentionNotification);
                        next.putExtra("notificationCount", notificationCount);
                        startActivity(next);
                        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                        finish();
                    } else {
                        Utils.handleParseError(e, RegFour.this);
                    }

                    // Runs after both outcomes, so a failed save also hides progress.
                    Utils.hideProgress(RegFour.this);
                }
            });

        } else {
            Utils.restoreLogin(this);
            Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
        }
    }

    /**
     * Also hides the progress that onCreate shows while the user is being restored.
     */
    @Override
    public void onUserLoaded(ParseUser user) {

        this.user = user;

        Utils.hideProgress(this);
    }

    /**
     * 1023 matches the request started from the "more" label. Clearing langsApplied makes the next
     * refresh reapply the returned list to the visible toggles. A cancelled result changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1023) {
            if (resultCode == RESULT_OK) {
                selectedLangs = data.getStringArrayListExtra("user_langs");
                langsApplied = false;
                refreshLanguageViews();
                updateContinueState();
            }
        }
    }

    /**
     * While a list is pending, every visible language is disabled except one whose code exactly
     * equals the locale code. Each one named in selectedLangs (case-insensitive) is then
     * re-enabled. On the first call from loadLanguages the list is the empty one from onCreate, so
     * this pass runs as well.
     */
    private void refreshLanguageViews() {

        int colorEnabled = getResources().getColor(R.color.light_blue);
        int colorDisabled = getResources().getColor(R.color.gray);

        String locale = KUtilsKt.getLocaleCode();

        if (selectedLangs != null && !langsApplied) {

            for (Language savedLang : languages) {

                if (savedLang != null) {

                    try {
                        if (!savedLang.getCode().equals(locale)) {
                            savedLang.setEnabled(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String code = savedLang.getCode().toLowerCase();

                    for (String lang : selectedLangs) {
                        if (lang.toLowerCase().equals(code)) {
                            savedLang.setEnabled(true);
                        }
                    }
                }
            }

            langsApplied = true;
        }

        // Each label shows its language name, light blue when enabled and gray when not.
        if (languages.size() == 11) {

            languageOne.setText(languages.get(0).getName());
            languageOne.setTextColor(languages.get(0).isEnabled() ? colorEnabled : colorDisabled);

            languageTwo.setText(languages.get(1).getName());
            languageTwo.setTextColor(languages.get(1).isEnabled() ? colorEnabled : colorDisabled);

            languageThree.setText(languages.get(2).getName());
            languageThree.setTextColor(languages.get(2).isEnabled() ? colorEnabled : colorDisabled);

            languageFour.setText(languages.get(3).getName());
            languageFour.setTextColor(languages.get(3).isEnabled() ? colorEnabled : colorDisabled);

            languageFive.setText(languages.get(4).getName());
            languageFive.setTextColor(languages.get(4).isEnabled() ? colorEnabled : colorDisabled);

            languageSix.setText(languages.get(5).getName());
            languageSix.setTextColor(languages.get(5).isEnabled() ? colorEnabled : colorDisabled);

            languageSeven.setText(languages.get(6).getName());
            languageSeven.setTextColor(languages.get(6).isEnabled() ? colorEnabled : colorDisabled);

            languageEight.setText(languages.get(7).getName());
            languageEight.setTextColor(languages.get(7).isEnabled() ? colorEnabled : colorDisabled);

            languageNine.setText(languages.get(8).getName());
            languageNine.setTextColor(languages.get(8).isEnabled() ? colorEnabled : colorDisabled);

            languageTen.setText(languages.get(9).getName());
            languageTen.setTextColor(languages.get(9).isEnabled() ? colorEnabled : colorDisabled);

            languageEleven.setText(languages.get(10).getName());
            languageEleven.setTextColor(languages.get(10).isEnabled() ? colorEnabled : colorDisabled);

        }

        // Counts selectedLangs entries missing from the lowercased visible codes. For example,
        // ["sv","fi","en"] with "en" visible shows " (2)" in blue; a count of zero or no list
        // shows "..." in gray.
        String moreLabel = getString(R.string.MORE_LANGUAGES);

        if (selectedLangs != null && !selectedLangs.isEmpty()) {

            List<String> preselectedLangs = new ArrayList<>();

            for (Language language : languages) {
                preselectedLangs.add(language.getCode().toLowerCase());
            }

            int moreCount = 0;

            for (String lang : selectedLangs) {
                if (!preselectedLangs.contains(lang)) {
                    moreCount++;
                }
            }

            if (moreCount > 0) {
                moreLabel += " (" + moreCount + ")";
                moreLanguagesLabel.setTextColor(colorEnabled);
            } else {
                moreLabel += "...";
                moreLanguagesLabel.setTextColor(colorDisabled);
            }

        } else {

            moreLabel += "...";
            moreLanguagesLabel.setTextColor(colorDisabled);
        }

        moreLanguagesLabel.setText(moreLabel);
    }

    /**
     * Each interest option sets both flags, highlights its own label in its own color, grays the
     * other two and recomputes the continue state.
     */
    private void selectBoth() {

        interestSelected = true;

        likesFemale = true;
        likesMale = true;

        bothLabel.setTextColor(getResources().getColor(R.color.dark_pink));
        maleLabel.setTextColor(getResources().getColor(R.color.gray));
        femaleLabel.setTextColor(getResources().getColor(R.color.gray));

        updateContinueState();
    }

    private void selectFemale() {

        interestSelected = true;

        likesFemale = true;
        likesMale = false;

        bothLabel.setTextColor(getResources().getColor(R.color.gray));
        maleLabel.setTextColor(getResources().getColor(R.color.gray));
        femaleLabel.setTextColor(getResources().getColor(R.color.purple));

        updateContinueState();

    }

    private void selectMale() {

        interestSelected = true;

        likesFemale = false;
        likesMale = true;

        bothLabel.setTextColor(getResources().getColor(R.color.gray));
        maleLabel.setTextColor(getResources().getColor(R.color.light_blue));
        femaleLabel.setTextColor(getResources().getColor(R.color.gray));

        updateContinueState();

    }

    /**
     * Appends the male and female symbols to the current label text, so running it twice on the
     * same views would append them twice; onCreate calls it once.
     */
    private void applyGenderSymbols() {

        String male = maleLabel.getText().toString();
        String female = femaleLabel.getText().toString();
        String both = bothLabel.getText().toString();

        male = male + " \u2642";
        maleLabel.setText(male);

        female = female + " \u2640";
        femaleLabel.setText(female);

        both = both + " \u2642\u2640";
        bothLabel.setText(both);
    }

    /**
     * Builds the full language list each time, so a language chosen only in the picker counts as
     * well.
     */
    private void updateContinueState() {
        if (interestSelected && !collectLanguages().isEmpty()) {
            enableContinue();
        } else {
            disableContinue();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_four);
        Utils.logFlurryEvent("fourth screen (enter interested/languages)", this);

        bothLabel = (TextView)findViewById(R.id.interested_both);
        femaleLabel = (TextView)findViewById(R.id.interested_female);
        maleLabel = (TextView)findViewById(R.id.interested_male);

        continueButton = (Button)findViewById(R.id.continue_btn);

        retentionNotification = getIntent().getBooleanExtra("retention_notification", false);
        notificationCount = getIntent().getIntExtra("notificationCount", 0);

        // selectedLangs starts as an empty list rather than null, which makes the first
        // refreshLanguageViews run its apply pass.
        userLangs = new ArrayList<>();
        selectedLangs = new ArrayList<>();

        languageOne = (TextView)findViewById(R.id.lang_one);
        languageTwo = (TextView)findViewById(R.id.lang_two);
        languageThree = (TextView)findViewById(R.id.lang_three);
        languageFour = (TextView)findViewById(R.id.lang_four);
        languageFive = (TextView)findViewById(R.id.lang_five);
        languageSix = (TextView)findViewById(R.id.lang_six);
        languageSeven = (TextView)findViewById(R.id.lang_seven);
        languageEight = (TextView)findViewById(R.id.lang_eight);
        languageNine = (TextView)findViewById(R.id.lang_nine);
        languageTen = (TextView)findViewById(R.id.lang_ten);
        languageEleven = (TextView)findViewById(R.id.lang_eleven);
        moreLanguagesLabel = (TextView)findViewById(R.id.lang_twelve);


        TextView policyLabel = (TextView)findViewById(R.id.regPolicy);
        policyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openPrivacyPolicy(RegFour.this);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        femaleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFemale();
            }
        });

        maleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMale();
            }
        });

        bothLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBoth();
            }
        });

        languageOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(0);
            }
        });

        languageTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(1);
            }
        });

        languageThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(2);
            }
        });

        languageFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(3);
            }
        });

        languageFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(4);
            }
        });

        languageSix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(5);
            }
        });

        languageSeven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(6);
            }
        });

        languageEight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(7);
            }
        });

        languageNine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(8);
            }
        });

        languageTen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(9);
            }
        });

        languageEleven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLanguage(10);
            }
        });

        moreLanguagesLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the same merge as collectLanguages: the enabled visible codes plus hidden
                // picks. The local list shadows the field, so the field is reached through
                // RegFour.this. The result returns to onActivityResult under 1023.
                Intent i = new Intent(RegFour.this, MyLanguagesActivity.class);

                ArrayList<String> selectedLangs = new ArrayList<>();
                ArrayList<String> preselectedLangs = new ArrayList<>();

                for (Language language : languages) {
                    if (language.isEnabled()) {
                        selectedLangs.add(language.getCode().toLowerCase());
                    }
                    preselectedLangs.add(language.getCode().toLowerCase());
                }

                if (RegFour.this.selectedLangs != null && !RegFour.this.selectedLangs.isEmpty()) {
                    for (String lang : RegFour.this.selectedLangs) {
                        if (!preselectedLangs.contains(lang.toLowerCase())) {
                            selectedLangs.add(lang);
                        }
                    }
                }

                i.putExtra("selected_langs", selectedLangs);
                i.putExtra("from_registration", true);

                startActivityForResult(i, 1023);
            }
        });

        // Order matters: the empty list exists before any refresh, the symbols are added once, and
        // resetSelections disables continue. loadLanguages then enables the first language, so
        // selectBoth can enable continue.
        languages = new ArrayList<>();
        applyGenderSymbols();
        resetSelections();
        loadLanguages();

        selectBoth();

        // For the "lesbian" app name the interest is forced to female, and the other two options
        // are disabled.
        if (Utils.getAppName().equals("lesbian")) {
            selectFemale();
            bothLabel.setEnabled(false);
            maleLabel.setEnabled(false);
        }

        // A missing user shows progress while login is restored; onUserLoaded hides it.
        user = Utils.getCurrentUser();

        if (user == null) {
            Utils.showProgress(this);
            Utils.restoreLogin(this);
        }

        AnalyticsHelper.logEvent("oldregfix_reg_four", this);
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
        // Marks this screen as "register4" in Utils' shared static state while it is visible.
        Utils.currentScreen = "register4";
        Utils.screenVisible = true;
    }

}
