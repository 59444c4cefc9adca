/*
 * Collects gender and age during registration, checks a minimum age, saves both to the Parse user,
 * and moves to RegFour. The age comes from a seek bar offset by minAge, from
 * KUtilsKt.getLocaleGroupCode, and continue is enabled only once a gender is tapped.
 * checkEligibility applies a country-dependent minimum, then calls either saveAgeAndSex, which
 * saves the user, caches a profile locally and starts RegFour, or showNotEligible, which scrambles
 * the account password, clears stored credentials and returns to RegOne. A date-picker path
 * (onDateSet, then validateBirthAge) reaches the same two outcomes from a birth date.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.SDate;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class RegThree extends BaseDesignActivity implements UserCallback, DatePickerDialog.OnDateSetListener {
    /**
     * This is the value saved and passed to RegFour. It starts at the locale group code and is
     * updated only when the user stops dragging the seek bar.
     */
    private int age;
    /**
     * An offset added to seek bar progress to produce the displayed age.
     */
    private int minAge;
    private boolean female;
    private ParseUser user;
    private TextView maleLabel;
    private TextView femaleLabel;
    private TextView ageLabel;
    private Button continueButton;
    /**
     * Whole 52-week years computed by onDateSet; it stays 0 until a date is picked.
     */
    private int birthAge = 0;
    private DBHelper dbHelper;
    /**
     * This alone decides whether continue is enabled; the age value does not gate it.
     */
    private boolean genderSelected = false;
    private boolean retentionNotification;
    private int notificationCount;

    /**
     * The default and latest selectable date are both today, and the earliest is 1 January 1900.
     * The month is decremented because the picker takes zero-based months.
     */
    private void showBirthDatePicker() {
        try {
            SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder();
            builder.context(this);
            builder.callback(this);
            builder.spinnerTheme(R.style.NumberPickerStyle);
            builder.showTitle(true);
            builder.showDaySpinner(true);
            SDate sDate = SDate.fromDate(new Date());
            int dobYear = Integer.parseInt(sDate.getYear());
            int dobMonth = Integer.parseInt(sDate.getMonthNum()) - 1;
            int dobDay = Integer.parseInt(sDate.getDayOfMonth());
            builder.defaultDate(dobYear, dobMonth, dobDay);
            builder.maxDate(dobYear, dobMonth, dobDay);
            builder.minDate(1900, 0, 1);
            Dialog dialog = builder.build();
            dialog.setTitle("Your Date Of Birth");
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateContinueState() {
        if (this.genderSelected) {
            enableContinue();
        } else {
            disableContinue();
        }
    }

    private void resetGenderColors() {
        this.genderSelected = false;
        this.maleLabel.setTextColor(this.getResources().getColor(R.color.gray));
        this.femaleLabel.setTextColor(this.getResources().getColor(R.color.gray));
    }

    private void disableContinue() {
        this.continueButton.setEnabled(false);
        this.continueButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_gray));
        this.continueButton.setTextColor(this.getResources().getColor(R.color.white));
    }

    private void enableContinue() {
        this.continueButton.setEnabled(true);
        this.continueButton.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.rounded_5dp_green));
        this.continueButton.setTextColor(this.getResources().getColor(R.color.white));
    }

    /**
     * The minimum age is 17 when the network country is us, ca, br, kr or ru, and 18 for any other
     * or an empty country. For example, "us" with age 17 proceeds, while "de" with age 17 is shown
     * as not eligible. Without a loaded user, it only starts restoreLogin, and the user must tap
     * again.
     */
    private void checkEligibility() {
        if (this.user != null) {
            String country = Utils.getNetworkCountry(this);
            country = country.toLowerCase();
            boolean underage = false;
            if (!country.isEmpty()) {
                if (!country.equals("us")
                        && !country.equals("ca")
                        && !country.equals("br")
                        && !country.equals("kr")
                        && !country.equals("ru")) {
                    if (this.age < 18) {
                        underage = true;
                    }
                } else if (this.age < 17) {
                    underage = true;
                }
            } else if (this.age < 18) {
                underage = true;
            }

            if (underage) {
                this.showNotEligible();
            } else {
                this.saveAgeAndSex();
            }
        } else {
            Utils.restoreLogin(this);
        }

    }

    /**
     * An age of 18 or more saves, and an age below 3 reopens the picker; for example, today's date
     * gives 0. Ages 3 to 17 are not eligible. The save stores the age field, not birthAge.
     */
    private void validateBirthAge() {
        if (this.birthAge >= 18) {
            this.saveAgeAndSex();
        } else if (this.birthAge < 3) {
            this.showBirthDatePicker();
        } else {
            this.showNotEligible();
        }

    }

    /**
     * The onlyAllowedPhotos preference is set for female users before the save, whatever its
     * outcome.
     */
    private void saveAgeAndSex() {
        Utils.showProgress(this);
        this.user.put("age", this.age);
        this.user.put("female", this.female);
        if (this.female) {
            PrefsRepository.getInstance().setOnlyAllowedPhotos(true);
        }

        this.user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    PrefsRepository.getInstance().setPassedRegThree(true);
                    Utils.setCurrentUser(RegThree.this.user, RegThree.this);
                    Utils.logFlurryEvent("finished third screen (age/sex)", RegThree.this);
                    // The local profile's karma and female values are set from this screen's
                    // values. It is saved on a separate thread so the database write does not
                    // block the callback that starts RegFour.
                    final SProfile o = Utils.profileFromParseObject(RegThree.this.user);
                    o.setKarma(RegThree.this.age);
                    o.setFemale(RegThree.this.female);
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegThree.this.dbHelper.saveProfileAsync(o, RegThree.this.user.getObjectId());
                        }
                    })).start();
                    Intent newIntent = new Intent(RegThree.this, RegFour.class);
                    newIntent.putExtra("age", RegThree.this.age);
                    newIntent.putExtra("female", RegThree.this.female);
                    newIntent.putExtra("retention_notification", RegThree.this.retentionNotification);
                    newIntent.putExtra("notificationCount", RegThree.this.notificationCount);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    RegThree.this.startActivity(newIntent);
                    RegThree.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    RegThree.this.finish();
                } else {
                    Utils.handleParseError(e, RegThree.this);
                }

                // Runs after both success and failure, pairing with the showProgress call at the
                // start.
                Utils.refreshUi(RegThree.this);
            }
        });
    }

    /**
     * Colours the chosen label and greys the other, then recomputes the continue state; chooseMale
     * mirrors this.
     */
    private void chooseFemale() {
        this.genderSelected = true;
        this.female = true;
        this.maleLabel.setTextColor(this.getResources().getColor(R.color.gray));
        this.femaleLabel.setTextColor(this.getResources().getColor(R.color.purple));
        this.updateContinueState();
    }

    /**
     * Appends to the current label text, so each call adds another symbol; onCreate calls it once.
     */
    private void addGenderSymbols() {
        CharSequence text = this.maleLabel.getText().toString();
        text = text + " ♂";
        this.maleLabel.setText(text);
        text = this.femaleLabel.getText().toString();
        text = text + " ♀";
        this.femaleLabel.setText(text);
    }

    private void chooseMale() {
        this.genderSelected = true;
        this.female = false;
        this.maleLabel.setTextColor(this.getResources().getColor(R.color.light_blue));
        this.femaleLabel.setTextColor(this.getResources().getColor(R.color.gray));
        this.updateContinueState();
    }

    /**
     * The account's password is replaced by a random UUID and saved in the background, and the
     * stored username, password and login flags are cleared. This happens before the dialog is
     * shown, so it takes effect even if showing fails.
     */
    private void showNotEligible() {
        AlertDialog dialog = (new AlertDialog.Builder(this)).create();
        dialog.setIcon(R.mipmap.logo);
        dialog.setMessage(this.getString(R.string.NOT_ELIGIBLE).replace("[[[APP_NAME]]]", "AntiLand"));
        // -3 is the neutral button position. Tapping it returns to RegOne with CLEAR_TOP.
        dialog.setButton(-3, this.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent newIntent = new Intent(RegThree.this, RegOne.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                RegThree.this.finish();
                RegThree.this.startActivity(newIntent);
            }
        });
        String randomPass = UUID.randomUUID().toString();
        this.user.setPassword(randomPass);
        this.user.saveInBackground();
        PrefsRepository.getInstance().setAutologin(false);
        PrefsRepository.getInstance().setPassword("");
        PrefsRepository.getInstance().setUsername("");
        PrefsRepository.getInstance().setLoggedIn(false);

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Age is the difference from now divided by a 52-week (364-day) year, truncated. For example,
     * a difference of 6,600 days gives 6600 / 364 = 18. Hour and minute are zeroed, while seconds
     * and milliseconds keep the current time's values.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar instance = Calendar.getInstance();
        instance.set(year, monthOfYear, dayOfMonth, 0, 0);
        Date fromDate = instance.getTime();
        long birthDateMsec = fromDate.getTime();
        long difference = (new Date()).getTime() - birthDateMsec;
        // 52 weeks in milliseconds
        long oneYear = 31449600000L;
        long differenceDays = difference / oneYear;
        this.birthAge = (int) differenceDays;
        this.validateBirthAge();
    }

    /**
     * Refreshes the UI to pair with the showProgress call in onCreate, then stores the user and
     * makes it the current user.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        Utils.refreshUi(this);
        this.user = user;
        Utils.setCurrentUser(this.user, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_reg_three);
        this.maleLabel = (TextView) this.findViewById(R.id.gender_male);
        this.femaleLabel = (TextView) this.findViewById(R.id.gender_female);
        Utils.logFlurryEvent("third screen (enter age/sex)", this);
        this.dbHelper = DBHelper.getInstance(this);
        this.ageLabel = (TextView) this.findViewById(R.id.ageTextView);
        SeekBar ageBar = (SeekBar) this.findViewById(R.id.ageBar);
        TextView regPolicy = (TextView) this.findViewById(R.id.regPolicy);
        regPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openPrivacyPolicy(RegThree.this);
            }
        });
        this.retentionNotification = this.getIntent().getBooleanExtra("retention_notification", false);
        this.notificationCount = this.getIntent().getIntExtra("notificationCount", 0);
        this.user = Utils.getCachedUser();
        this.continueButton = (Button) this.findViewById(R.id.continue_btn);
        this.maleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegThree.this.chooseMale();
            }
        });
        this.femaleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegThree.this.chooseFemale();
            }
        });
        // The locale group code serves both as the seek bar offset and, below, as the initial age.
        this.minAge = KUtilsKt.getLocaleGroupCode(this);
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegThree.this.checkEligibility();
            }
        });
        this.ageLabel.setText(String.valueOf(this.minAge));
        // The bar starts at progress 2, but the label shows minAge and age equals minAge until a
        // drag ends. For example, with minAge 16 and a drag to progress 5, the label and age
        // become 21.
        ageBar.setProgress(2);
        this.age = KUtilsKt.getLocaleGroupCode(this);
        ageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress += RegThree.this.minAge;
                Object newAge = progress + "";
                // Any sum of 55 or more is shown as "55+".
                if (progress >= 55) {
                    newAge = "55+";
                }

                RegThree.this.ageLabel.setText((CharSequence) newAge);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                String ageString = RegThree.this.ageLabel.getText().toString();
                // A "?" label leaves age unchanged. Any label containing "55", including "55+", is
                // stored as 55.
                if (!ageString.equals("?")) {
                    if (!ageString.contains("55")) {
                        RegThree.this.age = Integer.valueOf(ageString);
                    } else {
                        RegThree.this.age = 55;
                    }
                }

                RegThree.this.updateContinueState();
            }
        });
        this.addGenderSymbols();
        // chooseFemale runs and is then undone by disableContinue and resetGenderColors. The
        // screen therefore starts with no gender selected and continue disabled, while female
        // remains true until a label is tapped.
        this.chooseFemale();
        if (this.user == null) {
            Utils.showProgress(this);
            Utils.restoreLogin(this);
        }

        this.disableContinue();
        this.resetGenderColors();
        // With the force_login extra and non-empty stored credentials, it logs in again. On
        // success the new user is stored; on failure the user is logged out. The UI is refreshed
        // in both cases.
        boolean shouldLogin = this.getIntent().getBooleanExtra("force_login", false);
        if (shouldLogin) {
            String username = PrefsRepository.getInstance().getUsername();
            String password = PrefsRepository.getInstance().getPassword();
            if (!username.isEmpty() && !password.isEmpty()) {
                Utils.showProgress(this);
                ParseUser.logInInBackground(username, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (e == null) {
                            Utils.setCurrentUser(user, RegThree.this);
                            RegThree.this.user = user;
                        } else {
                            Utils.logoutUser(RegThree.this);
                        }

                        Utils.refreshUi(RegThree.this);
                    }
                });
            }
        }
        AnalyticsHelper.logEvent("oldregfix_reg_three", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These shared fields record which screen is in the foreground. onResume sets them to
        // "register3" and visible, and onPause clears them.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.currentScreen = "register3";
        Utils.screenVisible = true;
    }
}
