/*
 * Shows the premium subscription screen and records purchases with the Parse backend. onCreate
 * binds the views and gets the user, either at once or later through onUserLoaded. It then loads
 * prices from the local database and trial info from the IAP cache, and starts a billing wrapper
 * whose purchase callback feeds recordPurchase. refreshSubscriptionState switches between a
 * settings layout for VIP users and a buy layout for everyone else, and reloadUser reruns it after
 * each recorded purchase. Toggle states live in fields and reach the user only through
 * saveSettings, which onBackPressed calls.
 */
package chat.anti.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import chat.anti.MainApplication;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.GoogleBillingWrapper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;
import chat.anti.objects.PriceObject;
import chat.anti.objects.PurchasedProduct;
import chat.anti.objects.SDate;
import chat.anti.repositories.PrefsRepository;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperPowersActivity extends BaseDesignActivity implements UserCallback {
    private ParseUser user;
    private TextView restoreButton, trySpButton, readRulesButton;
    private TextView prioritySupportButton, priorityReadRulesButton;
    private CheckBox blessingOption, karmaBoostOption, chatHighlightOption, hideOnlineOption;
    /**
     * Pending VIP toggle values; the checkbox listeners update them and saveSettings copies them
     * onto the user.
     */
    private boolean doubleKarma, blessed, highlightPrivates;
    private boolean isVip;
    /**
     * True means the user is shown as online; the hide-online checkbox displays the inverse of
     * this value.
     */
    private boolean showOnline;
    private LinearLayout statusLayout, newBuyLayout;
    private ImageView statusIcon;
    private TextView statusText, disclosureText;
    private RelativeLayout settingsLayout, infoLayout;
    private GoogleBillingWrapper billing;
    /**
     * Subscription prices from the local price table, one field per product id, filled by
     * loadPrices; each stays 0 until that load finishes or when its product has no row.
     */
    private long price1Week, price1Month, price3Months, price6Months, price12Months;
    private DBHelper dbHelper;
    /**
     * Karma cost of the trial, read from the IAP cache in refreshSubscriptionState and passed to
     * the karma prompt when a trial purchase fails in recordPurchase.
     */
    private int trialKarmaPrice;
    /**
     * Currency of the last price row read by loadPrices.
     */
    private String currency;
    /**
     * Plan bought by the buy button; the two plan containers switch it between sp1month and
     * sp12months.
     */
    private String selectedPlan = "sp12months";
    /**
     * Product id of the trial, set asynchronously by handleTrialResponse; recordPurchase compares
     * against it to tell a karma trial from a store purchase.
     */
    private String trialProductId;
    private Button selectAvatarButton, buyButton, colorsButton;
    private ImageView avatarPreview;
    private ConstraintLayout oneMonthContainer, twelveMonthContainer;
    /**
     * Keeps repeated refreshSubscriptionState runs from appending the trial price to the button
     * text more than once.
     */
    private boolean trialPriceLoaded = false;
    /**
     * Time in ms of the first failed save, which starts the retry window in recordPurchase; 0
     * means no failure has happened yet.
     */
    private long firstErrorTime = 0;

    /**
     * Saves a Purchases row on the backend for the given product. A null receipt marks a
     * karma-paid trial; otherwise the receipt is the store's purchase JSON. Success reloads the
     * user, a trial error carrying the code30 marker opens the karma prompt, and errors without a
     * recognised marker are retried every 10 seconds within a limited window.
     */
    private void recordPurchase(final String productId, final String receipt) {
        if (receipt == null) {
            FlurryAgent.logEvent("purchaseSP_trial_attempt");
        }

        // Blocks a second purchase while the save runs; the success, karma-prompt and give-up
        // paths re-enable the buttons.
        disablePurchaseButtons();

        ParseObject purchase = new ParseObject("Purchases");
        // The product id is stored upper-cased, so sp12months becomes SP12MONTHS.
        purchase.put("product", productId.toUpperCase());

        // The receipt is stored Base64 encoded on a single line, because NO_WRAP leaves out line
        // breaks.
        if (receipt != null)
            purchase.put("receiptData", Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));

        purchase.put("build", "com.example.chat");

        purchase.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Refreshes the user so the screen switches to the VIP layout once the backend
                    // reflects the purchase.
                    reloadUser();

                    Utils.hideProgress(SuperPowersActivity.this);
                    enablePurchaseButtons();

                    if (productId.equals(trialProductId)) {
                        FlurryAgent.logEvent("purchaseSP_trial_success");
                    } else {
                        if (receipt != null) {

                            BigDecimal mp = Utils.getProductPrice(productId, null);

                            try {
                                switch (productId) {
                                    case "sp1week":
                                        mp = Utils.parseLocalizedNumber(Utils.formatPrice(price1Week, 0, currency));
                                        break;
                                    case "sp1month":
                                        mp = Utils.parseLocalizedNumber(Utils.formatPrice(price1Month, 0, currency));
                                        break;
                                    case "sp3months":
                                        mp = Utils.parseLocalizedNumber(Utils.formatPrice(price3Months, 0, currency));
                                        break;
                                    case "sp6months":
                                        mp = Utils.parseLocalizedNumber(Utils.formatPrice(price6Months, 0, currency));
                                        break;
                                    case "sp12months":
                                        mp = Utils.parseLocalizedNumber(Utils.formatPrice(price12Months, 0, currency));
                                        break;
                                }

                                if (currency != null && !currency.isEmpty())
                                    currency.toUpperCase();
                                mp.multiply(new BigDecimal("0.7"));

                            } catch (Exception x) {
                                x.printStackTrace();
                            }

                            // Store purchases also keep their receipt in the local database.
                            dbHelper.saveReceiptAsync(receipt);

                            FlurryAgent.logEvent("purchaseSP_success");
                        }
                    }
                } else {
                    // The backend reports its outcome as markers inside the error message, so the
                    // branches below search the lower-cased text for substrings.
                    String msg = e.getMessage().toLowerCase();
                    final boolean code200 = msg.contains("code200");
                    final boolean code201 = msg.contains("code201");
                    boolean code30 = e.getMessage().toLowerCase().contains("code30");

                    // A trial failure with the code30 marker fetches the user again, so the karma
                    // prompt works from a fresh balance.
                    if (productId.equals(trialProductId) && code30) {
                        FlurryAgent.logEvent("purchaseSP_trial_error");
                        user.fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                if (e == null) {
                                    // The balance is rating minus antiKarma; rating 500 and
                                    // antiKarma 120 give the prompt 380 to compare with
                                    // trialKarmaPrice.
                                    int bal = user.getInt("rating") - user.getInt("antiKarma");
                                    Utils.promptKarma(SuperPowersActivity.this, trialKarmaPrice, bal, true);
                                } else
                                    Utils.handleParseError(e, SuperPowersActivity.this);

                                Utils.hideProgress(SuperPowersActivity.this);
                                enablePurchaseButtons();
                            }
                        });
                    } else {

                        // The code200 and code201 markers are reported to the user and end the
                        // attempt without a retry.
                        if (code200 || code201) {

                            Utils.handleParseError(e, SuperPowersActivity.this);
                            String userObjId = user.getObjectId();

                            Utils.hideProgress(SuperPowersActivity.this);

                            FlurryAgent.logEvent("purchaseSP_error_fake");
                        } else {

                            long now = new Date().getTime();
                            // The window is measured from the first failure, so later failures do
                            // not extend it.
                            if (firstErrorTime == 0)
                                firstErrorTime = now;

                            // keep retrying every 10 seconds for up to two minutes after the first error
                            if (now - firstErrorTime < 2 * 60000) {
                                // Worked example: a first failure at t=0 schedules retries near 10
                                // s, 20 s and so on. A failure at 115 s still schedules one more
                                // try. The failure at about 125 s falls through to the final error
                                // handling.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordPurchase(productId, receipt);
                                    }
                                }, 10000);
                            } else {

                                if (!productId.equals(trialProductId)) {
                                    try {
                                        JSONObject res = new JSONObject(receipt);

                                        String purchaseToken = res.getString("purchaseToken");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // Once the window has closed, the error is shown, progress is
                                // hidden and the buttons are released; the logged event separates
                                // trial failures from store failures.
                                Utils.handleParseError(e, SuperPowersActivity.this);
                                String userObjId = user.getObjectId();

                                Utils.hideProgress(SuperPowersActivity.this);
                                enablePurchaseButtons();
                                if (productId.equals(trialProductId)) {
                                    FlurryAgent.logEvent("purchaseSP_error");
                                } else {
                                    FlurryAgent.logEvent("purchaseSP_error_other");
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The purchase result comes back through onPurchasesLoaded or onPurchaseError in the
     * callbacks set up in onCreate.
     */
    private void launchBillingPurchase(final String productId) {
        FlurryAgent.logEvent("purchaseSP_attempt");
        billing.purchaseSubscription(SuperPowersActivity.this, productId);
    }

    private void disablePurchaseButtons() {
        // Only clickability changes, so the buttons stay visible while a purchase is in flight.
        trySpButton.setClickable(false);
        buyButton.setClickable(false);
    }

    private void enablePurchaseButtons() {
        trySpButton.setClickable(true);
        buyButton.setClickable(true);
    }

    private void loadTrialInfo() {
        // Reads the cached IAP response; handleTrialResponse takes the trial product id from it.
        IAPRepository.Companion.getFromCache(this, this::handleTrialResponse);
    }

    /**
     * Rebuilds the screen from the current user. VIP users get the settings layout with their
     * toggles and shortcuts; others get the plan picker, the trial button and the restore link. It
     * is called from onCreate and from reloadUser, which runs it twice, so each run replaces the
     * listeners set by the previous one.
     */
    private void refreshSubscriptionState() {
        isVip = user.getBoolean("isVIP");
        boolean expired = Utils.isVipExpired(user);
        // expMessage stays null when the user has no vipExpDate.
        String expMessage = null;
        Date vipExpDate = user.getDate("vipExpDate");
        if (vipExpDate != null) {
            SDate vipExpDateParsed = SDate.fromDate(vipExpDate);
            expMessage = vipExpDateParsed.formatDate();
        }

        if (isVip) {
            FlurryAgent.logEvent("MySP_DidAppear");

            infoLayout.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.VISIBLE);
            newBuyLayout.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
            disclosureText.setVisibility(View.GONE);

            // The status line shows the activated-until label followed by the formatted expiry
            // date.
            String status = getString(R.string.SP_ACTIVATED_UNTIL) + " " + expMessage;
            Bitmap icon = BitmapUtilsKt.loadRawBitmap("sp_active", getApplicationContext(), 1.0f);

            statusText.setText(status);
            statusIcon.setImageBitmap(icon);
            statusText.setTextColor(getResources().getColor(R.color.black));
            statusLayout.setBackgroundColor(getResources().getColor(R.color.SP_gray));
            statusLayout.setVisibility(View.VISIBLE);

            blessed = user.getBoolean("blessed");
            doubleKarma = user.getBoolean("doubleKarma");
            highlightPrivates = user.getBoolean("highlightPrivates");
            showOnline = user.getBoolean("showOnline");

            // The checkboxes are set before this run attaches its listeners. On a rerun the
            // previous listeners see the change and write back the same value read from the user.
            blessingOption.setChecked(blessed);
            karmaBoostOption.setChecked(doubleKarma);
            chatHighlightOption.setChecked(highlightPrivates);

            // Parse getBoolean returns false for a missing key, so without this check a user who
            // never set showOnline would appear hidden; a missing key therefore counts as shown.
            if (user.has("showOnline")) {
                showOnline = user.getBoolean("showOnline");
            } else {
                showOnline = true;
            }

            // The checkbox means hide, so its state is the inverse of showOnline.
            hideOnlineOption.setChecked(!showOnline);

            blessingOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    blessed = isChecked;
                }
            });
            karmaBoostOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    doubleKarma = isChecked;
                }
            });
            chatHighlightOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    highlightPrivates = isChecked;
                }
            });
            hideOnlineOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showOnline = !isChecked;
                }
            });
            selectAvatarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chooser is opened with the current avatar id so it can start from the
                    // user's present choice.
                    if (user != null) {
                        int avatar = user.getInt("avatar");
                        Intent i = new Intent(SuperPowersActivity.this, AvatarChooserActivity.class);
                        i.putExtra("my_avatar", avatar);
                        startActivity(i);
                    }
                }
            });
            prioritySupportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPrioritySupport();
                }
            });
            priorityReadRulesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPremiumPage();
                }
            });

            colorsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SuperPowersActivity.this, MessageColorActivity.class));
                }
            });
        } else {
            FlurryAgent.logEvent("SP_DidLoad");

            statusLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            settingsLayout.setVisibility(View.GONE);
            newBuyLayout.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.VISIBLE);
            disclosureText.setVisibility(View.VISIBLE);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(getString(R.string.ACTIVATE_POWERS));
                ab.setDisplayHomeAsUpEnabled(true);
            }

            // The buy layout previews the user's current avatar; showAvatarPreview receives the
            // bitmap.
            int avatarId = user.getInt("avatar");
            AccessoryUtilsKt.getAvatarAsync(avatarId, null, getApplicationContext(), 0.5f, 1, null, this::showAvatarPreview);

            readRulesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPremiumPage();
                }
            });

            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restorePurchases(true);
                }
            });

            // The price is appended to the button's current text. For example, a label Try becomes
            // Try ₭1,000 for a karma price of 1000 in an English locale, and the flag keeps later
            // reruns from appending it again.
            if (!trialPriceLoaded) {
                IAPRepository.Companion.getFromCache(this, iapResponse -> {
                    int karmaPrice = iapResponse.getActionPrices().getGetSP1MTrial().getKarmaPrice();
                    trialKarmaPrice = karmaPrice;

                    String priceString = NumberFormat.getNumberInstance().format(karmaPrice);

                    String trySPText = trySpButton.getText().toString() + " ₭" + priceString;

                    trySpButton.setText(trySPText);

                    trialPriceLoaded = true;

                    return null;
                });

            }

            // The trial is paid with karma, so a click goes straight to recordPurchase with no
            // receipt, using the id set by handleTrialResponse.
            trySpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disablePurchaseButtons();

                    Utils.showProgress(SuperPowersActivity.this);

                    recordPurchase(trialProductId, null);
                }
            });
        }

        // Runs for both layouts and restyles the status line as expired; for non-VIP users it also
        // makes the status line visible again after it was hidden above.
        if (expired) {
            String status = getString(R.string.SP_EXPIRED_ON) + " " + expMessage;
            Bitmap icon = BitmapUtilsKt.loadRawBitmap("sp_expired", getApplicationContext(), 1.0f);

            statusText.setText(status);
            statusText.setTextColor(getResources().getColor(R.color.white));
            statusIcon.setImageBitmap(icon);
            statusLayout.setBackgroundColor(getResources().getColor(R.color.light_red));
            statusLayout.setVisibility(View.VISIBLE);
        }

        // Choosing a plan only changes selectedPlan and the highlight; nothing is bought until the
        // buy button is pressed.
        oneMonthContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPlan = "sp1month";
                updatePlanHighlight();
            }
        });

        twelveMonthContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPlan = "sp12months";
                updatePlanHighlight();
            }
        });

        // The buy button starts a store purchase for whichever plan is selected at the moment of
        // the click.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBillingPurchase(selectedPlan);
            }
        });
    }

    /**
     * Callback for the IAP cache, returning null as the result of the Kotlin function. A null
     * response leaves trialProductId unchanged, and a failure while reading the trial entry is
     * logged to Crashlytics instead of being thrown.
     */
    private Unit handleTrialResponse(IAPResponse iapResponse) {
        if (iapResponse == null)
            return null;

        try {
            trialProductId = iapResponse.getActionPrices().getGetSP1MTrial().getId();
        } catch (Exception x) {
            FirebaseCrashlytics.getInstance().log("Error getting SP trial info");
            FirebaseCrashlytics.getInstance().recordException(x);
        }

        return null;
    }

    /**
     * Callback for getAvatarAsync that puts the avatar bitmap into the preview.
     */
    private Unit showAvatarPreview(Bitmap bitmap) {
        avatarPreview.setImageBitmap(bitmap);
        return null;
    }

    /**
     * Asks the backend's getSupport cloud function for a support dialogue, stores it locally and
     * opens it. The result may come back as a ParseObject or as a plain map; a map is rebuilt into
     * a Dialogues object with its guest fields and object id.
     */
    private void requestPrioritySupport() {
        Utils.showProgress(SuperPowersActivity.this);

        int build = Utils.getAppVersionCode(getApplicationContext());
        HashMap<String, String> params = new HashMap<>();
        params.put("v", String.valueOf(build));
        params.put("androidFlavor", Utils.getAppName());

        ParseCloud.callFunctionInBackground("getSupport", params, new FunctionCallback<Object>() {
            public void done(Object hash, ParseException e) {
                if (e == null) {
                    ParseObject dialog = null;

                    if (hash instanceof ParseObject) {
                        dialog = (ParseObject) hash;
                    } else if (hash instanceof HashMap) {
                        HashMap<String, Object> hashMap = (HashMap<String, Object>) hash;

                        dialog = new ParseObject("Dialogues");
                        dialog.put("guestname", hashMap.get("guestname"));
                        dialog.put("guestId", hashMap.get("guestId"));

                        dialog.setObjectId(hashMap.get("objectId").toString());
                    }

                    if (dialog != null) {
                        final String msgId = dialog.getObjectId();

                        // The dialogue is stamped 500 ms before the last update time, or before
                        // now if no time is stored; a stored time of 1,000,000 gives 999,500.
                        long updatedAt = PrefsRepository.getInstance().getLastUpdateTime();
                        if (updatedAt == 0)
                            updatedAt = new Date().getTime();
                        dialog.put("updatedAtByClient", new Date(updatedAt - 500));
                        dialog.put("founderId", user.getObjectId());

                        // The dialogue opens only after the local save reports progress; progress
                        // is hidden through runOnUiThread, then the stored dialogue is opened by
                        // its id.
                        Utils.saveDialogueLocally(dialog, SuperPowersActivity.this, true, new CustomCallback() {
                            @Override
                            public void onProgress(Object s) {
                                super.onProgress(s);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.hideProgress(SuperPowersActivity.this);
                                    }
                                });

                                Utils.openStoredDialogue(msgId, SuperPowersActivity.this, false);
                            }
                        });
                    }
                } else {
                    // Failures of the cloud call go to the shared Parse error handler.
                    Utils.handleParseError(e, SuperPowersActivity.this);
                }
            }
        });
    }

    private void openPremiumPage() {
        // Opens the premium information page for the normalized locale in the in-app web view.
        String link = "https://chat.example/" + KUtilsKt.getNormalizedLocale() + "/premium";
        Utils.openWebView(link, SuperPowersActivity.this);
    }

    private void reloadUser() {
        // Redraws from the user already held, then redraws again once Utils.refreshCurrentUser
        // returns a fresh user, which is also stored as the current user.
        refreshSubscriptionState();

        Utils.refreshCurrentUser(this, new CustomCallback() {
            @Override
            public void onProgress(Object user) {
                SuperPowersActivity.this.user = (ParseUser) user;
                Utils.setCurrentUser(SuperPowersActivity.this.user, SuperPowersActivity.this);

                refreshSubscriptionState();
            }
        });
    }

    /**
     * Queries the store's subscriptions and, only when the user's vipExpDate lies in the past,
     * sends their JSON to Utils.verifyPurchases. Each verified product is recorded through
     * recordPurchase and the screen is then reloaded. The progress flag controls the spinner;
     * onCreate passes false for a silent check.
     */
    private void restorePurchases(final boolean progress) {
        if (progress) {
            Utils.showProgress(SuperPowersActivity.this);
        }

        billing.fetchSubscriptions(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // Reads the current user again, because this callback can arrive after
                // onUserLoaded has replaced it; with no user nothing further happens.
                user = Utils.getCurrentUser();
                if (user == null)
                    return;

                List<String> purchaseTokens = new ArrayList<>();

                for (Purchase purchase : list) {
                    // The full original JSON of each purchase is sent, not only its token.
                    purchaseTokens.add(purchase.getOriginalJson());
                }
                Date vipExpDate = user.getDate("vipExpDate");
                // A user with no expiry date is not verified, and the spinner is hidden.
                if (vipExpDate == null) {
                    Utils.hideProgress(SuperPowersActivity.this);
                    return;
                }
                if (vipExpDate.before(new Date())) {
                    Utils.verifyPurchases(SuperPowersActivity.this, purchaseTokens, progress, true, new CustomCallback() {
                        @Override
                        public void onProgress(Object o) {
                            // A null result skips recording but still reloads the user.
                            if (o != null) {
                                PurchasedProduct purchasedProduct = null;

                                try {
                                    purchasedProduct = (PurchasedProduct) o;
                                } catch (ClassCastException e) {
                                    FirebaseCrashlytics.getInstance().log("Error cast purchasedProduct");
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                if (purchasedProduct != null) {
                                    recordPurchase(purchasedProduct.getProductId(), purchasedProduct.getReceipt());
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reloadUser();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the toggle fields onto the user and saves in the background; it is reached only
     * through onBackPressed, and only for VIP users.
     */
    private void saveSettings() {
        user.put("blessed", blessed);
        user.put("doubleKarma", doubleKarma);
        user.put("highlightPrivates", highlightPrivates);
        user.put("showOnline", showOnline);

        user.saveInBackground();
    }

    /**
     * Reads subscription prices from the local database on a worker thread, then fills the price
     * fields and the two plan descriptions on the UI thread. With no rows nothing changes and the
     * price fields stay 0.
     */
    private void loadPrices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBHelper helper = DBHelper.getInstance(SuperPowersActivity.this);
                final List<PriceObject> prices = helper.getPricesByType("subs");

                if (prices != null && !prices.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String total = getString(R.string.TOTAL);
                            String monthDesc = getString(R.string.SPM_LABEL);
                            String week = getString(R.string.WEEK);

                            String currency = "";

                            // Each row fills the field for its product and unknown product ids are
                            // ignored; the currency field keeps the value of the last row.
                            for (PriceObject sub : prices) {
                                String product = sub.getProductId();
                                currency = sub.getCurrency();
                                SuperPowersActivity.this.currency = currency;

                                long priceLong = sub.getPrice();

                                switch (product) {
                                    case "sp1week":
                                        price1Week = priceLong;
                                        break;
                                    case "sp1month":
                                        price1Month = priceLong;
                                        break;
                                    case "sp3months":
                                        price3Months = priceLong;
                                        break;
                                    case "sp6months":
                                        price6Months = priceLong;
                                        break;
                                    case "sp12months":
                                        price12Months = priceLong;
                                        break;
                                }
                            }

                            // Only the one-month and twelve-month plans have views here; the other
                            // prices are kept for recordPurchase.
                            TextView desc123 = (TextView) findViewById(R.id.oneMonthDesc1);
                            TextView desc124 = (TextView) findViewById(R.id.oneMonthDesc2);
                            TextView desc125 = (TextView) findViewById(R.id.oneMonthDesc3);

                            TextView desc126 = (TextView) findViewById(R.id.twelveMonthDesc1);
                            TextView desc127 = (TextView) findViewById(R.id.twelveMonthDesc2);
                            TextView desc128 = (TextView) findViewById(R.id.twelveMonthDesc3);

                            // Each plan shows its length, its total, and a per-week line formatted
                            // from the same price with a different second argument.
                            desc126.setText("12 " + monthDesc);
                            desc127.setText(total + ": " + Utils.formatPrice(price12Months, 0, currency));

                            desc128.setText(Utils.formatPrice(price12Months, 48, currency) + " /" + week);

                            desc123.setText("1 " + monthDesc);
                            desc124.setText(total + ": " + Utils.formatPrice(price1Month, 0, currency));

                            desc125.setText(Utils.formatPrice(price1Month, 4, currency) + " /" + week);
                        }
                    });
                }
            }
        }).start();
    }

    private void updatePlanHighlight() {
        // Resets both plan containers to the plain background, then marks the selected one green;
        // any value other than sp12months highlights the one-month plan.
        List<ConstraintLayout> lays = new ArrayList<>();
        lays.add(oneMonthContainer);
        lays.add(twelveMonthContainer);

        for (ConstraintLayout lay : lays) {
            lay.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.new_vers_container));
        }

        if (selectedPlan.equals("sp12months")) {
            twelveMonthContainer.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.new_vers_container_green));
        } else {
            oneMonthContainer.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.new_vers_container_green));
        }
    }

    /**
     * Called when Utils.loadCurrentUser finishes, which happens when onCreate found no cached user.
     */
    @Override
    public void onUserLoaded(ParseUser u) {
        user = u;

        // Hides the progress that onCreate showed while the user was loading.
        Utils.hideProgress(SuperPowersActivity.this);

        reloadUser();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        // Only request code 502 is handled; the purchase data arrives as JSON in the
        // INAPP_PURCHASE_DATA extra.
        if (requestCode == 502) {
            if (data == null)
                return;

            String dataStr = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (responseCode == RESULT_OK) {
                if (dataStr != null) {
                    try {
                        JSONObject jo = new JSONObject(dataStr);
                        jo.getString("packageName");
                        String productId = jo.getString("productId");
                        // purchaseState may arrive as a string or an integer, so both are turned
                        // into a string before parsing. A state of 0 records the purchase with the
                        // raw JSON as its receipt; any other state shows a try-later message.
                        Object purchaseState = jo.get("purchaseState");
                        String ps = null;

                        if (purchaseState instanceof String) {
                            ps = (String) purchaseState;
                        } else if (purchaseState instanceof Integer) {
                            ps = String.valueOf(purchaseState);
                        }

                        if (Integer.parseInt(ps) == 0) {
                            Utils.showProgress(this);
                            recordPurchase(productId, dataStr);
                        } else {
                            Utils.hideProgress(this);

                            String msg = getString(R.string.ERROR_TRY_LATER);
                            Utils.showStatusMessage(this, msg, 3);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Utils.hideProgress(this);
                    }
                }
            } else {
                // A result other than OK is logged as a store rejection.
                FlurryAgent.logEvent("purchaseSP_appstore_reject");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Toggle changes are saved only when leaving the screen, and only VIP users see the
        // toggles.
        if (user != null && isVip) {
            saveSettings();
        }

        Intent data = new Intent();
        // The caller always receives RESULT_OK.
        setResult(RESULT_OK, data);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_super_powers);

        dbHelper = DBHelper.getInstance(this);

        settingsLayout = (RelativeLayout) findViewById(R.id.superpowers_settings);
        infoLayout = (RelativeLayout) findViewById(R.id.superpowers_info);
        avatarPreview = (ImageView) findViewById(R.id.sp_avatar_blessed_preview);
        restoreButton = (TextView) findViewById(R.id.sp_restore_button);
        readRulesButton = (TextView) findViewById(R.id.sp_read_rules_button);

        trySpButton = (TextView) findViewById(R.id.try_sp);

        statusLayout = (LinearLayout) findViewById(R.id.sp_status);
        statusIcon = (ImageView) findViewById(R.id.sp_status_icon);
        statusText = (TextView) findViewById(R.id.sp_status_text);

        blessingOption = (CheckBox) findViewById(R.id.sp_blessing_option);
        karmaBoostOption = (CheckBox) findViewById(R.id.sp_karmaboost_option);
        chatHighlightOption = (CheckBox) findViewById(R.id.sp_chathighlight);
        hideOnlineOption = (CheckBox) findViewById(R.id.sp_hideonline);
        selectAvatarButton = (Button) findViewById(R.id.sp_select_pr_avatar_button);
        colorsButton = (Button) findViewById(R.id.colors_buttons);
        prioritySupportButton = (TextView) findViewById(R.id.priority_support);
        priorityReadRulesButton = (TextView) findViewById(R.id.sp_p_read_rules_button);

        oneMonthContainer = (ConstraintLayout) findViewById(R.id.subOneMonthContainer);
        twelveMonthContainer = (ConstraintLayout) findViewById(R.id.subTwelveMonthsContainer);
        buyButton = (Button) findViewById(R.id.buySpContinue);

        newBuyLayout = (LinearLayout) findViewById(R.id.newBuySp);
        disclosureText = (TextView) findViewById(R.id.disclosureText);

        // The views must be bound before this call and before refreshSubscriptionState, since both
        // use them.
        updatePlanHighlight();

        // With a cached user the screen is drawn now; otherwise Utils.loadCurrentUser later calls
        // onUserLoaded.
        user = Utils.getCurrentUser();
        if (user == null) {
            Utils.showProgress(this);
            Utils.loadCurrentUser(this);
        } else
            refreshSubscriptionState();

        loadPrices();

        // Store callbacks: errors are only logged, and a loaded purchase list records its first
        // purchase and that purchase's first product, with the purchase JSON as the receipt.
        GoogleBillingWrapper.BillingServiceCallbacks billingCallbacks = new GoogleBillingWrapper.BillingServiceCallbacks() {
            @Override
            public void onBillingNotReady() {
                super.onBillingNotReady();

                String mes = "No Google Billing available";
                Utils.showStatusMessage(SuperPowersActivity.this, mes, -1);
            }

            @Override
            public void onPurchaseError(BillingResult v101PurchaseData) {
                super.onPurchaseError(v101PurchaseData);

                FlurryAgent.logEvent("purchaseSP_appstore_reject");
            }

            @Override
            public void onPurchasesLoaded(BillingResult v101PurchaseData, List<? extends Purchase> purchases) {
                super.onPurchasesLoaded(v101PurchaseData, purchases);

                if (purchases != null && !purchases.isEmpty()) {
                    Purchase purchase = purchases.get(0);
                    String productId = purchase.getProducts().get(0);
                    String receipt = purchase.getOriginalJson();
                    recordPurchase(productId, receipt);
                }
            }
        };

        // Built after the callbacks and before restorePurchases, which queries it straight away.
        billing = new GoogleBillingWrapper(MainApplication.getAppContext(), billingCallbacks);

        // A silent restore runs each time the screen is created, with no spinner.
        restorePurchases(false);
        loadTrialInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button acts like back, so toggles are saved on that path too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The global screen markers in Utils are cleared on pause and set to sp on resume.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.currentScreen = "sp";
        Utils.screenVisible = true;
    }
}
