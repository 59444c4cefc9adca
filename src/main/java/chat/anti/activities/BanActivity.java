/*
 * Shows the current user a ban notice and lets them appeal it. onCreate sets the layout and calls
 * initViews, which wires the rules and close buttons, logs a view event and calls the Parse cloud
 * function banInfo. When banInfo returns a map with a reason, the callback stores the reason and
 * the remaining days, hours, minutes and seconds in fields. It then builds an HTML message from
 * string resources and reveals the appeal button, plus the prison button when a jail entry is
 * present. sendAppeal reads those same fields, so an appeal is only possible after banInfo has
 * filled them.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;

import com.antiland.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;

public class BanActivity extends BaseDesignActivity {

    /**
     * Both buttons start hidden and become visible only from the banInfo callback, which also
     * attaches their click handlers.
     */
    private Button appealButton, prisonButton;
    private RelativeLayout banScreen;
    private TextView banText;

    /**
     * Localized reason text derived from banInfo; shown in red in the message and sent back as the
     * reason parameter of the appeal.
     */
    private String reason;
    /**
     * Remaining ban time split into units as banInfo returns them; each stays 0 until the callback
     * runs, and zero units are left out of the expiry text.
     */
    private int days;
    private int hours;
    private int minutes;
    private int seconds;

    /**
     * Inicializovanie zobrazenia Activity
     */
    private void initViews() {
        banScreen = findViewById(R.id.banScreen);
        banText = findViewById(R.id.bantext);

        Button rules = findViewById(R.id.rules);

        appealButton = findViewById(R.id.appeal);
        prisonButton = findViewById(R.id.prison);
        Button closeDialog = findViewById(R.id.closeBancreen);

        // Hiding both action buttons until the server answers means the user cannot appeal or open
        // the jail link before the ban details exist.
        prisonButton.setVisibility(View.INVISIBLE);
        appealButton.setVisibility(View.INVISIBLE);

        rules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user agreement page in a web view, with the normalized locale inserted
                // as a path segment.
                Utils.openWebView("https://antiland.com/" + KUtilsKt.getNormalizedLocale() + "/useragreement", BanActivity.this);
            }
        });

        AnalyticsHelper.logEvent("OLDBAN_SEEN", this);

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the ban panel is hidden here; the activity itself ends from one of the
                // dialog buttons.
                banScreen.setVisibility(View.GONE);
                showUnderstandDialog();
            }
        });

        // Parameters for banInfo: the current user's object id, app version code, app name and
        // locale code. getCurrentUser() is dereferenced directly, so a logged-in user is expected.
        Map<String, String> ratings = new HashMap<>();
        ratings.put("blockedId", Utils.getCurrentUser().getObjectId());
        ratings.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
        ratings.put("androidFlavor", Utils.getAppName());
        ratings.put("lang", KUtilsKt.getLocaleCode());

        // Errors and non-map results are ignored, leaving only the static layout with the rules
        // and close buttons usable.
        ParseCloud.callFunctionInBackground("banInfo", ratings, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                if (e == null) {
                    if (result instanceof HashMap) {
                        HashMap<String,Object> banInfo = (HashMap<String,Object>) result;

                        Object reason = banInfo.get("reason");
                        // Without a reason the callback stops here, so no fields are set and the
                        // appeal and prison buttons stay hidden.
                        if(reason == null) {
                            return;
                        }
                        BanActivity.this.reason = KUtilsKt.getBanReasonText(reason.toString(), getApplicationContext());

                        // The numeric entries are unboxed as Integer, so banInfo must return all
                        // six of these keys as integers for the message to be built.
                        int karmaBack = ((Integer)banInfo.get("karmaBack")).intValue();
                        int karmaNeeded = ((Integer)banInfo.get("karmaNeeded")).intValue();
                        // Storing the duration in fields makes it available to sendAppeal; the
                        // expiry text below reads the same fields.
                        BanActivity.this.days =((Integer)banInfo.get("days")).intValue();
                        BanActivity.this.hours =((Integer)banInfo.get("hours")).intValue();
                        BanActivity.this.minutes =((Integer)banInfo.get("minutes")).intValue();
                        BanActivity.this.seconds =((Integer)banInfo.get("seconds")).intValue();

                        appealButton.setVisibility(View.VISIBLE);

                        appealButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendAppeal();
                            }
                        });

                        // The message is HTML: br tags separate paragraphs and font tags color the
                        // reason and expiry red, rendered by Html.fromHtml further down.
                        String banReason = "";
                        banReason += getString(R.string.BANNED_SORRY) + "<br><br>";
                        banReason += getString(R.string.BANNED_SAFETY) + ". ";
                        banReason += getString(R.string.BANNED_MOST_VIOLATIONS) + ". ";
                        banReason += getString(R.string.BANNED_REPORTS) + ". ";
                        banReason += getString(R.string.BANNED_MODS_PERSDATA) + ". ";
                        banReason += getString(R.string.BANNED_PRIVACY) + ".<br><br>";
                        banReason += getString(R.string.BANNED_REASON) + ": ";

                        banReason += ("<font color='red'>" + BanActivity.this.reason + "</font>" + ".<br><br>");
                        banReason += (getString(R.string.PENALTY) + ": ");
                        banReason += getString(R.string.BANNED_KARMA0) + ". ";

                        // Fills the two placeholder tokens in the karma-back string; for karmaBack
                        // 30 and karmaNeeded 200 they become "30%" and "200".
                        banReason += (getString(R.string.BANNED_KARMABACK)
                                .replace("[[[50%]]]", String.valueOf(karmaBack) + "%")
                                .replace("[[[150]]]", String.valueOf(karmaNeeded))
                                + ".<br><br>");

                        banReason += getString(R.string.BANNED_EXPIRES);
                        banReason += ": ";
                        banReason += "<font color='red'>";
                        // Only nonzero units are printed. For 0 days, 3 hours, 0 minutes and 20
                        // seconds the red span holds a leading space, 3 with the hours label, then
                        // 20 with the seconds label; if all four are zero the span is empty.
                        if (days != 0) {
                            banReason += (days + " " + getString(R.string.DAYS));
                        }
                        if (hours != 0) {
                            banReason += (" " + hours + " " + getString(R.string.HOURS));
                        }
                        if (minutes != 0) {
                            banReason += (" " + minutes + " " + getString(R.string.MINUTES));
                        }
                        if (seconds != 0) {
                            banReason += (" " + seconds + " " + getString(R.string.SECONDS));
                        }

                        banReason += "</font>";
                        banReason += ". ";
                        banReason += getString(R.string.BANNED_UNTIL_THAT);
                        banReason += ".";

                        banText.setText(Html.fromHtml(banReason), TextView.BufferType.SPANNABLE);

                        // The prison button appears only when banInfo includes a jail entry; its
                        // string value is captured once for the click handler.
                        if (banInfo.containsKey("jail")) {
                            final String jail = banInfo.get("jail").toString();

                            prisonButton.setVisibility(View.VISIBLE);
                            prisonButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Disabling the button blocks repeated taps while the link is
                                    // opening; both callback paths post the re-enable through
                                    // runOnUiThread and hide the progress dialog.
                                    prisonButton.setEnabled(false);
                                    Utils.showProgress(BanActivity.this);

                                    Utils.tryOpenLink(jail, BanActivity.this, false, new CustomCallback() {
                                        @Override
                                        public void onSuccess(Object object) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    prisonButton.setEnabled(true);
                                                }
                                            });
                                            Utils.hideProgressDialog(BanActivity.this);
                                        }

                                        @Override
                                        public void onFailure(Object object) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    prisonButton.setEnabled(true);
                                                }
                                            });
                                            // When tryOpenLink reports failure, the same link is
                                            // handed to Utils.openLink as a fallback.
                                            Utils.openLink(jail, BanActivity.this, false);
                                            Utils.hideProgressDialog(BanActivity.this);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        });

        // The panel is made visible right away, before banInfo answers, so it first shows the
        // layout's default content.
        banScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Akcia pri kliknuti na close button. Dialog je Not Cancelable, je treba kliknut na button
     */
    private void showUnderstandDialog() {
        // Both buttons cancel the dialog and finish the activity; only YES logs the understood
        // event.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(BanActivity.this);
        AlertDialog alert1 = builder.create();
        alert1.setIcon(R.mipmap.logo);
        alert1.setMessage(getString(R.string.UNDERSTOOD_BAN));
        alert1.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsHelper.logEvent("OLDBAN_UNDERSTOOD", BanActivity.this);
                dialog.cancel();
                finish();
            }
        });
        alert1.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

        alert1.setCancelable(false);
        alert1.setCanceledOnTouchOutside(false);
        // An exception from show() is only printed, in which case the activity stays open with the
        // ban panel already hidden.
        try {
            alert1.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Akcia pri kliknuti na button Appeal
     * Ak user klikne, poziada server-side o zrejenie appealu
     */
    private void sendAppeal() {
        AnalyticsHelper.logEvent("OLDBAN_APPEAL", this);

        // Appeal parameters repeat what banInfo supplied: the reason and the four time units as
        // strings, plus version, app name and locale.
        Map<String, String> ratings = new HashMap<>();
        ratings.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
        ratings.put("androidFlavor", Utils.getAppName());
        ratings.put("lang", KUtilsKt.getLocaleCode());
        ratings.put("reason", reason);
        ratings.put("days", String.valueOf(days));
        ratings.put("hours", String.valueOf(hours));
        ratings.put("minutes", String.valueOf(minutes));
        ratings.put("seconds", String.valueOf(seconds));

        // The progress dialog is hidden again by the final call in the callback, which runs for
        // errors and non-string results as well.
        Utils.showProgress(BanActivity.this);

        ParseCloud.callFunctionInBackground("appealBan", ratings, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                if (e == null) {
                    // A string result is treated as a link: tryOpenLink is tried first and
                    // openLink is the fallback on failure.
                    if (result instanceof String) {
                        final String finalString = (String) result;

                        // Pokusi sa otvorit vysledok
                        Utils.tryOpenLink(finalString, BanActivity.this, false, new CustomCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                Utils.hideProgressDialog(BanActivity.this);
                            }

                            @Override
                            public void onFailure(Object object) {
                                Utils.openLink(finalString, BanActivity.this, false);
                                Utils.hideProgressDialog(BanActivity.this);
                            }
                        });
                    }
                }
                Utils.hideProgressDialog(BanActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, which looks up its views by id.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ban);
        initViews();
    }

}
