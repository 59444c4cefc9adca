/*
 * Sells packs of in-app tokens through Google Play billing, with four packs (bit, roll, plenty,
 * bag) whose product IDs and token amounts onCreate picks from the "from_gift" extra, which
 * defaults to "own". onCreate also starts restorePurchases, then reads stored prices on a worker
 * thread, fills the price views on the UI thread and only afterwards runs setupViews, which wires
 * the pack selection and preselects pack 3. Continue leads through buyGift to
 * startBillingPurchase, and a completed purchase arrives in onPurchasesLoaded, which hands it to
 * sendGift. sendGift stores it locally and submits it via processGift and saveGift. saveGift
 * answers server errors by scheduling a billing relaunch after a growing delay counted in
 * retryCount, and on success returns RESULT_OK with the gift extras and finishes.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.anti.MainApplication;
import chat.anti.RemoteConfigManager;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.GoogleBillingWrapper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.PurchaseLogHelper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Gift;
import chat.anti.objects.PriceObject;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.util.List;

public class AntiCoinStore extends BaseDesignActivity {
    /**
     * Price views hold display strings from the stored price list; buildDiscountText parses them,
     * using bitPrice as the base for every discount.
     */
    private TextView rollPrice;
    private TextView bagPrice;
    private TextView bitPrice;
    private TextView plentyPrice;
    /**
     * Shown only under the selected pack, and only for packs 1, 3 and 4 when selectOption allows
     * the hint.
     */
    private TextView discountInfo;
    private LinearLayout bagLayout;
    private LinearLayout bitLayout;
    private LinearLayout plentyLayout;
    private LinearLayout rollLayout;
    private TextView bitText;
    private TextView bagText;
    private TextView plentyText;
    private TextView rollText;
    private TextView messageText;
    private TextView tokenText;
    private ImageView giftImage;

    /**
     * Local store used for the price list, for recording purchases before submission and for
     * marking them processed afterwards.
     */
    private DBHelper dbHelper;

    private GoogleBillingWrapper billingWrapper;

    /**
     * Non-null only for the five gift kinds; setupViews takes null to mean the balance layout used
     * for "own" and unknown kinds.
     */
    private String giftImageName;
    /**
     * Left null when fromGift matches none of the switch cases in onCreate; the continue listener
     * passes them to buyGift.
     */
    private String rollProductId;
    private String bagProductId;
    private String bitProductId;
    private String plentyProductId;

    /**
     * Built from string resources by replacing the "[[[$]]]" placeholder with the pack's token
     * amount.
     */
    private String rollLabel;
    private String bagLabel;
    private String bitLabel;
    private String plentyLabel;

    /**
     * Token counts per pack; bitAmount is the unit buildDiscountText divides by, so the bit pack
     * is the reference price.
     */
    private int bagAmount;
    private int bitAmount;
    private int rollAmount;
    private int plentyAmount;

    /**
     * Last sku handed to billing; scheduleRetry relaunches with whatever it holds, and
     * onPurchasesLoaded clears it to "" after handing a purchase on.
     */
    private String pendingSku;
    /**
     * Exponent of the retry delay in saveGift; starts at 1, rises with each scheduled retry,
     * returns to 1 on a server success, and retries stop once it passes 15.
     */
    private int retryCount = 1;

    private Button continueButton;
    /**
     * From the intent; together with the remote flag it decides whether discount hints appear, and
     * it picks the store-open analytics event.
     */
    private boolean ownProfile;

    /**
     * Gift kind from the intent; onCreate sets it to "own" when missing because updateTitle and
     * the switches on it need a non-null value.
     */
    private String fromGift;
    private String dialogue;
    /**
     * Token price from the intent (0 if absent), shown in the gift message and returned in the
     * result intent.
     */
    private int price;

    private ParseUser user = null;
    private final RemoteConfigManager remoteConfig = RemoteConfigManager.getSharedInstance();

    /**
     * 0 until setupViews selects pack 3; 1 bag, 2 bit, 3 plenty, 4 roll, the same mapping in
     * selectOption and the continue listener.
     */
    private int selectedOption = 0;

    /**
     * Submits the paid gift; shows the purchase error dialog when submitting finally fails.
     * @param gift
     */
    private void processGift(final Gift gift) {
        KUtilsKt.logWithTag("processing gift", "fail-safe-purchases");

        // saveGift reports a final failure through onSuccess, carrying the error message once
        // retries run out, and a finished gift through onProgress, either after a server success
        // or when the server answers duplicate or verification.
        saveGift(gift, new CustomCallback() {
            // Only String errors are logged to the purchase log, but the error dialog is shown in
            // every case.
            @Override
            public void onSuccess(Object error) {
                Utils.hideProgress(AntiCoinStore.this);
                if (error instanceof String) {
                    PurchaseLogHelper.logFailure(
                            getApplicationContext(),
                            gift.getThumbnailUrl(),
                            "proceedSendingGift error: " + ((String) error)
                    );
                }

                showPurchaseError();
            }

            // Marks the locally stored record processed, hides progress and logs success with the
            // gift's thumbnail value.
            @Override
            public void onProgress(Object text) {
                dbHelper.markGiftProcessed(gift);
                Utils.hideProgress(AntiCoinStore.this);
                PurchaseLogHelper.logSuccess(getApplicationContext(), gift.getThumbnailUrl());
            }
        });
    }

    /**
     * pendingSku is set before launching so the error dialog's Try again and saveGift's scheduled
     * retry can relaunch the same pack; it stays set if the launch throws, and the exception
     * becomes a try-later message plus a Crashlytics report.
     */
    private void startBillingPurchase(String sku) {
        pendingSku = sku;

        try {
            billingWrapper.purchaseInApp(this, sku);
        } catch (Exception e) {
            Utils.showStatusMessage(AntiCoinStore.this, getString(R.string.ERROR_TRY_LATER), 2);
            FirebaseCrashlytics.getInstance().log("Error while trying to buy coins " + sku);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs before onCreate defaults fromGift, hence the null check; outside the own profile only
     * rose openings are logged and other gift kinds log nothing.
     */
    private void logStoreOpened() {
        if (ownProfile) {
            AnalyticsHelper.logEvent("anticoin_store_open_own", this);
        } else {
            if (fromGift != null && fromGift.equals("rose")) {
                AnalyticsHelper.logEvent("anticoin_store_open_rose", this);
            }
        }
    }

    /**
     * onPurchasesLoaded passes the purchase's original JSON as token and its order ID as
     * thumbnailUrl, the same Gift positions restorePurchases fills; the Flurry event fires only
     * when token is null.
     */
    private void sendGift(final String productId, final String token, final String thumbnailUrl) {
        Utils.showProgress(this);
        Log.i("purchases_test", "sendGift method called");
        if (token == null) {
            FlurryAgent.logEvent("karmagift_attempt");
        }

        final Gift gift = new Gift(productId, null, null, token, thumbnailUrl, 0);

        // The purchase is written to the local store before the server call on this worker thread,
        // and processGift's success path later marks that record processed.
        Thread procThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // store purchase
                KUtilsKt.logWithTag("saving paid gift: " + dbHelper.savePurchase(gift), "fail-safe-purchases");

                // call api
                Utils.showProgress(AntiCoinStore.this);
                processGift(gift);
            }
        });
        procThread.start();
    }

    /**
     * Needs a non-null fromGift, since a Java switch on a null String throws; "own" and unknown
     * kinds keep the layout's title, and diamond10 shares the diamond title.
     */
    private void updateTitle() {
        String title = null;

        switch (fromGift) {
            case "rose":
                title = getString(R.string.ROSE_ROSE);
                break;
            case "teddy":
                title = getString(R.string.TEDDY_BEAR);
                break;
            case "heart":
                title = getString(R.string.LOVELY_HEART);
                break;
            case "diamond":
                title = getString(R.string.BIG_DIAMOND);
                break;

            case "diamond10":
                title = getString(R.string.BIG_DIAMOND);
                break;
        }

        if (null != title) setTitle(title);
    }

    /**
     * Try again relaunches billing for pendingSku after one second; Pending purchases opens
     * PurchaseHistory.
     */
    private void showPurchaseError() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.mipmap.logo);
        alertDialog.setTitle(getString(R.string.ERROR));
        alertDialog.setMessage(getString(R.string.PURCHASE_ERROR));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.TRY_AGAIN),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scheduleRetry(1);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.PENDING_PURCHASES),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AntiCoinStore.this, PurchaseHistory.class);
                        startActivity(intent);
                    }
                });

        // Any exception from show is printed and the dialog is dropped.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * delay is in seconds, so saveGift's delay of 8 posts an 8000 ms timer; posting to the main
     * looper runs the relaunch on the UI thread whichever thread schedules it.
     */
    private void scheduleRetry(long delay) {
        KUtilsKt.logWithTag("starting timer with delay " + delay, "fail-safe-purchases");

        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Relaunches the billing flow for whatever pendingSku holds when the timer
                        // fires. onPurchasesLoaded sets it to "" after a purchase.
                        startBillingPurchase(pendingSku);
                    }
                }, delay * 1000);
    }

    /**
     * Does nothing when no pack maps to an id ("" from the continue listener) or no user is logged
     * in.
     */
    private void buyGift(String id) {
        if (!id.isEmpty() && user != null) {
            Log.i("purchases_test", "buyGift called");
            FlurryAgent.logEvent("buygift_attempt");
            startBillingPurchase(id);
        }
    }

    /**
     * Resets all four backgrounds and hides the hint before highlighting one pack, so exactly one
     * stays selected; requires setupViews to have assigned continueButton. Values outside 1 to 4
     * leave every pack unselected yet enable Continue, whose listener then passes "" to buyGift.
     */
    private void selectOption(int optionNumber) {
        selectedOption = optionNumber;
        continueButton.setEnabled(true);
        bagLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_unselected));
        bitLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_unselected));
        plentyLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_unselected));
        rollLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_unselected));

        discountInfo.setVisibility(View.GONE);

        boolean hintEnabled = remoteConfig.isTokenDiscountHintEnabled();
        // The hint shows when remote config enables it or when buying for a gift rather than the
        // own profile; pack 2 never shows it because it is the base price.
        boolean displayHint = hintEnabled || !ownProfile;

        switch (optionNumber) {
            case 1:
                bagLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_selected));
                if (displayHint) {
                    discountInfo.setVisibility(View.VISIBLE);
                    discountInfo.setText(buildDiscountText(bagPrice, bagAmount),
                            TextView.BufferType.SPANNABLE);
                }
                break;
            case 2:
                bitLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_selected));
                break;
            case 3:
                plentyLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_selected));
                if (displayHint) {
                    discountInfo.setVisibility(View.VISIBLE);
                    discountInfo.setText(buildDiscountText(plentyPrice, plentyAmount),
                            TextView.BufferType.SPANNABLE);
                }
                break;
            case 4:
                rollLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_selected));
                if (displayHint) {
                    discountInfo.setVisibility(View.VISIBLE);
                    discountInfo.setText(buildDiscountText(rollPrice, rollAmount),
                            TextView.BufferType.SPANNABLE);
                }
                break;
        }
    }

    /**
     * Compares a pack's price with buying the same tokens as bit packs and returns the styled
     * "cost save" line: struck-out gray bit price, green equivalent price and a yellow-backed
     * discount percentage.
     */
    private SpannableString buildDiscountText(TextView priceView, int count) {
        SpannableString spannableString = new SpannableString("");
        try {
            // The bit pack's display string is the reference that both the struck-out price and
            // the percentage use.
            String basePrice = bitPrice.getText().toString();
            String costSaveLabel = getString(R.string.COST_SAVE) + ": ";
            String currency = priceView.getText().toString();

            String price = Utils.stripToNumber(currency);

            // Removing the numeric part leaves the currency text, e.g. "€4,99" with numeric part
            // "4,99" gives "€".
            currency = currency.replace(price, "");

            // Commas become dots so Double.valueOf accepts decimal-comma prices; an empty numeric
            // part yields empty text.
            String roll_fprice = price.replace(",", ".");
            if (roll_fprice.equals("")) return new SpannableString("");

            // Divides the pack price by how many bit packs it equals; plenty at 4,99 for 2550
            // tokens against a 300-token bit pack is 8.5 bit packs, so about 0.587 per bit pack.
            double costOfRoll = Double.valueOf(roll_fprice) / ((double) count / (double) bitAmount);
            // DecimalFormat built from a pattern uses the default locale's symbols, so the
            // separator in newPrice may differ from the input's.
            DecimalFormat twoDForm = new DecimalFormat("0.00");
            DecimalFormat noDecimalsForm = new DecimalFormat("0");
            String newPrice = currency + twoDForm.format(costOfRoll);
            String priceReptace = costSaveLabel + basePrice + " " + newPrice;

            // Percentage saved against the bit price: with bit at 0,99, 100 − 0.587 × 100 / 0.99 ≈
            // 40.7, giving " -41% ".
            double discount = 100.0 - (costOfRoll * 100.0 / Double.valueOf(Utils.stripToNumber(basePrice).replace(",", ".")));
            String discountText = " -" + noDecimalsForm.format(discount) + "% ";
            // the label text may contain a placeholder for the discount
            priceReptace = priceReptace.replace("[[[$]]]", discountText);

            // Span ranges come from indexOf, so each span covers the first occurrence of its text
            // in the finished line.
            int displayOldPriceStart = priceReptace.indexOf(basePrice);
            int displayOldPriceLength = basePrice.length();
            int startExtra = priceReptace.indexOf(newPrice);
            int displayNewPriceLength = newPrice.length();

            int boldStart = priceReptace.indexOf(discountText);
            int boldLength = discountText.length();


            // Built before the spans are set, so a failure while styling still returns the text
            // with the spans set so far.
            spannableString = new SpannableString(priceReptace);

            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            spannableString.setSpan(strikethroughSpan,
                    displayOldPriceStart,
                    displayOldPriceStart + displayOldPriceLength,
                    0);

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                    getResources().getColor(R.color.material_green));
            spannableString.setSpan(foregroundColorSpan,
                    startExtra,
                    startExtra + displayNewPriceLength,
                    0);

            ForegroundColorSpan foregroundColorSpanDiscount = new ForegroundColorSpan(
                    getResources().getColor(R.color.gray));
            // The gray span covers the same range as the strikethrough, so the old price is both
            // struck and grayed.
            spannableString.setSpan(foregroundColorSpanDiscount,
                    displayOldPriceStart,
                    displayOldPriceStart + displayOldPriceLength,
                    0);
            BackgroundColorSpan b = new BackgroundColorSpan(getResources().getColor(R.color.yellow));
            spannableString.setSpan(b,
                    boldStart,
                    boldStart + boldLength,
                    0);
        } catch (Exception e) {
            // Any exception, such as Double.valueOf on a non-numeric string, is printed and the
            // method returns whatever spannableString held: empty if the text was not yet built.
            e.printStackTrace();
        }
        return spannableString;
    }

    /**
     * Must run on the UI thread after the price views are filled, because the closing
     * selectOption(3) builds the discount hint from them.
     */
    private void setupViews() {
        // Gift mode shows the gift image and a message with the gift's token price, hiding the
        // separate token view.
        if (giftImageName != null) {
            Bitmap giftImageRaw = BitmapUtilsKt.loadRawBitmap(giftImageName, this, 1.0F);
            giftImage.setImageBitmap(giftImageRaw);
            String message = getString(R.string.ANTITOKEN_ALERT).replace("[[[$]]]", "\u24B6" + price);
            messageText.setText(message);
            tokenText.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
        } else {
            messageText.setVisibility(View.VISIBLE);
            tokenText.setVisibility(View.VISIBLE);

            // INVISIBLE keeps the image's layout space while nothing is shown.
            giftImage.setVisibility(View.INVISIBLE);

            int tokenCount = (user != null)
                    ? user.getInt("antiTokens")
                    : 0;

            // Own or unknown mode shows the user's antiTokens balance, or 0 when no user is logged
            // in.
            String message = getString(R.string.TOKENS_NEEDED) + ".";
            message += "\n" + getString(R.string.BALANCE_IS) + " Ⓐ" + tokenCount;
            messageText.setText(message);
        }

        bitText.setText(bitLabel);
        rollText.setText(rollLabel);
        bagText.setText(bagLabel);
        plentyText.setText(plentyLabel);

        // continueButton is first assigned here, which is why selectOption may only run from this
        // point.
        continueButton = (Button) findViewById(R.id.continueButton);

        bagLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_unselected));
        bitLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_unselected));
        plentyLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_unselected));
        rollLayout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.coins_unselected));

        // Pack listeners are attached only here, so taps before the prices load do nothing.
        bagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(1);
            }
        });

        bitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(2);
            }
        });

        plentyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(3);
            }
        });

        rollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(4);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // id stays "" for selectedOption 0 or any unmapped value, and buyGift ignores it.
                String id = "";

                switch (selectedOption) {
                    case 1:
                        id = bagProductId;
                        break;
                    case 2:
                        id = bitProductId;
                        break;
                    case 3:
                        id = plentyProductId;
                        break;
                    case 4:
                        id = rollProductId;
                        break;
                }

                buyGift(id);
            }
        });

        // Disabled and then enabled by selectOption(3), so plenty is preselected and Continue is
        // usable as soon as the view is set up.
        continueButton.setEnabled(false);

        selectOption(3);
    }

    /**
     * Utils.purchaseGift signals a server error as a ParseException passed to onSuccess and
     * acceptance through onProgress; this wrapper turns those into final failure, retry or
     * completion for callback.
     */
    private void saveGift(final Gift gift, final CustomCallback callback) {
        Utils.purchaseGift(this, gift, new CustomCallback() {
            @Override
            public void onSuccess(Object error) {
                // Any other value passed to onSuccess is ignored, so neither callback nor a retry
                // follows.
                if (error instanceof ParseException) {
                    String message = ((ParseException) error).getMessage();
                    if (message == null) message = "";
                    message = message.toLowerCase();
                    KUtilsKt.logWithTag("error processing gift " + message, "fail-safe-purchases");

                    // Duplicate and verification answers count as done and go to
                    // callback.onProgress, without setting a result or finishing the activity.
                    boolean isDuplicate = message.contains("duplicate");
                    boolean isVerificationError = message.contains("verification");

                    if (isDuplicate || isVerificationError) {
                        if (null != callback) {
                            callback.onProgress("");
                        }
                    } else {
                        // After 15 scheduled retries the lowercased message goes to
                        // callback.onSuccess as the final failure.
                        if (retryCount > 15) {
                            KUtilsKt.logWithTag("too much retries, stopping", "fail-safe-purchases");
                            callback.onSuccess(message);
                        } else {
                            try {
                                // Backoff doubles from 2 s: retryCount 1 gives 2 s, 6 gives 64 s,
                                // and 7 would give 128, capped to 120 for every later try.
                                long delay = (long) Math.pow(2, retryCount);
                                if (delay > 120) delay = 120;
                                // The scheduled action relaunches billing with pendingSku; it does
                                // not resubmit this gift.
                                scheduleRetry(delay);
                                retryCount++;
                            } catch (Exception x) {
                                x.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Server acceptance returns from, price and dialogue to the caller, finishes the
            // activity, resets retryCount so a later purchase starts again at 2 s, refreshes the
            // user for the new balance and then notifies callback.
            @Override
            public void onProgress(Object s) {
                Utils.showStatusMessage(AntiCoinStore.this, getString(R.string.OK), 1);
                Intent intent = new Intent();
                intent.putExtra("from", fromGift);
                intent.putExtra("price", price);
                intent.putExtra("dialogue", dialogue);
                AntiCoinStore.this.setResult(RESULT_OK, intent);
                AntiCoinStore.this.finish();

                retryCount = 1;
                Utils.refreshCurrentUser(AntiCoinStore.this, null);

                if (null != callback) {
                    callback.onProgress("");
                }
            }
        });
    }

    /**
     * On each opening, queries owned in-app purchases and resubmits those in the purchased state;
     * a purchase is consumed only after the server accepts it or reports it as a duplicate
     * receipt, so Play lets the pack be bought again.
     */
    private void restorePurchases() {
        billingWrapper.fetchInAppPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                if (purchases.isEmpty()) { return; }

                for (final Purchase purchase : purchases) {
                    // 1 = purchased state
                    if (purchase.getPurchaseState() == 1) {
                        // Only the first product of each purchase is used; original JSON and order
                        // ID take the same Gift positions as in sendGift.
                        Gift gift = new Gift(
                                purchase.getProducts().get(0),
                                null,
                                null,
                                purchase.getOriginalJson(),
                                purchase.getOrderId(),
                                0
                        );

                        Utils.purchaseGift(AntiCoinStore.this, gift, new CustomCallback() {
                            @Override
                            public void onSuccess(Object extra) {
                                super.onSuccess(extra);
                                ParseException error = (ParseException) extra;

                                // Requires code 141 and exactly this message; any other error
                                // leaves the purchase unconsumed, so the next opening submits it
                                // again.
                                if (error.getCode() == 141
                                        && error.getMessage() != null
                                        && error.getMessage().equals("duplicate receipt found")) {
                                    billingWrapper.consume(purchase);
                                }
                            }

                            @Override
                            public void onProgress(Object extra) {
                                super.onProgress(extra);
                                // Accepted by the server, so the purchase is consumed.
                                billingWrapper.consume(purchase);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_coin_store);

        try {
            getSupportActionBar().hide();
        } catch (Exception x) {
            x.printStackTrace();
        }

        // Billing results drive the rest of the purchase: a loaded purchase goes to sendGift, an
        // error opens the error dialog.
        GoogleBillingWrapper.BillingServiceCallbacks callback = new GoogleBillingWrapper.BillingServiceCallbacks() {
            @Override
            public void onPurchasesLoaded(BillingResult result, List<? extends Purchase> list) {
                // Only the first purchase in the list and its first product are handed on.
                if (null == list || list.isEmpty()) { return; }

                FlurryAgent.logEvent("buygift_success");
                final Purchase purchase = list.get(0);
                final String productId = purchase.getProducts().get(0);

                sendGift(productId, purchase.getOriginalJson(), purchase.getOrderId());

                // Cleared after the hand-off, so a later scheduleRetry relaunches with "" rather
                // than the purchased pack.
                pendingSku = "";
            }

            @Override
            public void onBillingNotReady() {
                Utils.showStatusMessage(AntiCoinStore.this, "No Google Billing available", -1);
            }

            // pendingSku is still set here, so the dialog's Try again relaunches the same pack.
            @Override
            public void onPurchaseError(BillingResult result) {
                FlurryAgent.logEvent("buygift_appstore_reject");
                showPurchaseError();
            }
        };

        billingWrapper = new GoogleBillingWrapper(
                MainApplication.getAppContext(),
            callback
        );

        // Runs before the intent extras are read; it depends only on billingWrapper.
        restorePurchases();

        user = Utils.getCurrentUser();
        dbHelper = DBHelper.getInstance(this);

        fromGift = getIntent().getStringExtra("from_gift");
        dialogue = getIntent().getStringExtra("dialogue");
        price = getIntent().getIntExtra("price", 0);

        ownProfile = getIntent().getBooleanExtra("ownProfile", false);

        bagLayout = (LinearLayout) findViewById(R.id.coinsBagLayout);
        bitLayout = (LinearLayout) findViewById(R.id.coinsBitLayout);
        plentyLayout = (LinearLayout) findViewById(R.id.coinsPlentyLayout);
        rollLayout = (LinearLayout) findViewById(R.id.coinsRollLayout);

        bitText = (TextView) findViewById(R.id.coinsBitText);
        bagText = (TextView) findViewById(R.id.coinsBagText);
        plentyText = (TextView) findViewById(R.id.coinsPlentyText);
        rollText = (TextView) findViewById(R.id.coinsRollText);
        discountInfo = (TextView) findViewById(R.id.discountInfo);
        View history = (TextView) findViewById(R.id.history_button);
        tokenText = (TextView) findViewById(R.id.token);

        // Called before fromGift gets its "own" default.
        logStoreOpened();

        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AntiCoinStore.this, PurchaseHistory.class);
                startActivity(intent);
            }
        });

        rollPrice = (TextView) findViewById(R.id.coinsRollPrice);
        bagPrice = (TextView) findViewById(R.id.coinsBagPrice);
        bitPrice = (TextView) findViewById(R.id.coinsBitPrice);
        plentyPrice = (TextView) findViewById(R.id.coinsPlentyPrice);

        giftImage = (ImageView) findViewById(R.id.gift);
        messageText = (TextView) findViewById(R.id.text);

        // Only the gift cases below set it, so "own" and unknown kinds reach setupViews with null.
        giftImageName = null;

        if (ownProfile && fromGift == null) {
            fromGift = "own";
        }

        // Makes fromGift non-null for updateTitle and the switches; any value outside the listed
        // cases leaves the product IDs null and the amounts 0.
        if (fromGift == null) {
            fromGift = "own";
        }

        updateTitle();

        // Each gift kind uses its own product family; bit is always the smallest amount and the
        // reference for discounts.
        switch (fromGift) {
            case "teddy":
                giftImageName = "gift_teddy";
                bitProductId = "ac_teddy_bit";
                bitAmount = 300;

                rollProductId = "ac_teddy_roll";
                rollAmount = 750;

                bagProductId = "ac_teddy_bag";
                bagAmount = 4550;

                plentyProductId = "ac_teddy_plenty";
                plentyAmount = 2550;
                break;
            case "heart":
                giftImageName = "gift_heart";
                bitProductId = "ac_heart_bit";
                bitAmount = 500;

                rollProductId = "ac_heart_roll";
                rollAmount = 1300;

                bagProductId = "ac_heart_bag";
                bagAmount = 6850;

                plentyProductId = "ac_heart_plenty";
                plentyAmount = 3450;
                break;
            case "rose":
                giftImageName = "gift_rose";
                bitProductId = "ac_rose_bit";
                bitAmount = 100;

                rollProductId = "ac_rose_roll";
                rollAmount = 550;

                bagProductId = "ac_rose_bag";
                bagAmount = 2750;

                plentyProductId = "ac_rose_plenty";
                plentyAmount = 1250;
                break;

            case "diamond10":
                giftImageName = "gift_diamond10";
                bitProductId = "ac_10dia_bit";
                bitAmount = 10000;

                rollProductId = "ac_10dia_roll";
                rollAmount = 15150;

                bagProductId = "ac_10dia_bag";
                bagAmount = 32900;

                plentyProductId = "ac_10dia_plenty";
                plentyAmount = 23750;
                break;

            case "diamond":
                giftImageName = "gift_diamond";
                bitProductId = "ac_dia_bit";
                bitAmount = 1000;

                rollProductId = "ac_dia_roll";
                rollAmount = 2100;

                bagProductId = "ac_dia_bag";
                bagAmount = 10000;

                plentyProductId = "ac_dia_plenty";
                plentyAmount = 5100;
                break;

            case "own":
                // The own store mixes families: the bit pack follows the remote flag (rose bit
                // with 100 tokens or teddy bit with 300), the others are teddy roll, diamond bag
                // and heart plenty.
                bitProductId = remoteConfig.isTokenAmountLikeOnIos() ?
                        "ac_rose_bit" : "ac_teddy_bit";
                bitAmount = remoteConfig.isTokenAmountLikeOnIos() ?
                        100 : 300;

                rollProductId = "ac_teddy_roll";
                rollAmount = 750;

                bagProductId = "ac_dia_bag";
                bagAmount = 10000;

                plentyProductId = "ac_heart_plenty";
                plentyAmount = 3450;
                break;
        }

        // Labels are built here, before setupViews copies them into the pack texts.
        bitLabel = getString(R.string.ANTITOKEN_BIT).replace("[[[$]]]", "\u24B6" + bitAmount);
        rollLabel = getString(R.string.ANTITOKEN_ROLL).replace("[[[$]]]", "\u24B6" + rollAmount);
        plentyLabel = getString(R.string.ANTITOKEN_PLENTY).replace("[[[$]]]", "\u24B6" + plentyAmount);
        bagLabel = getString(R.string.ANTITOKEN_BAG).replace("[[[$]]]", "\u24B6" + bagAmount);

        // Stored prices are read off the UI thread; the views are only touched through
        // runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each PriceObject's label is a product ID and its currency field is the display
                // price string.
                final List<PriceObject> prices = dbHelper.getPricesByType("inapp");
                if (prices != null && !prices.isEmpty()) {
                    AntiCoinStore.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (PriceObject priceObject : prices) {
                                String id = priceObject.getLabel();
                                if (id == null) id = "";
                                String price = priceObject.getCurrency();

                                // Products outside the "ac_" families are skipped.
                                if (!id.startsWith("ac_")) continue;

                                // Each case maps only its family's IDs to views; unmatched IDs are
                                // ignored and those views keep their layout text.
                                switch (fromGift) {
                                    case "own":
                                        switch (id) {
                                            case "ac_teddy_roll":
                                                rollPrice.setText(price);
                                                break;
                                            case "ac_dia_bag":
                                                bagPrice.setText(price);
                                                break;
                                            case "ac_heart_plenty":
                                                plentyPrice.setText(price);
                                                break;
                                        }

                                        // The own bit pack's ID depends on the remote flag, so it
                                        // is compared with bitProductId instead of a fixed case.
                                        if (bitProductId.equals(id)) {
                                            bitPrice.setText(price);
                                        }

                                        break;

                                    case "teddy":
                                        switch (id) {
                                            case "ac_teddy_roll":
                                                rollPrice.setText(price);
                                                break;
                                            case "ac_teddy_bag":
                                                bagPrice.setText(price);
                                                break;
                                            case "ac_teddy_plenty":
                                                plentyPrice.setText(price);
                                                break;
                                            case "ac_teddy_bit":
                                                bitPrice.setText(price);
                                                break;
                                        }

                                        break;
                                    case "heart":
                                        switch (id) {
                                            case "ac_heart_roll":
                                                rollPrice.setText(price);
                                                break;
                                            case "ac_heart_bag":
                                                bagPrice.setText(price);
                                                break;
                                            case "ac_heart_plenty":
                                                plentyPrice.setText(price);
                                                break;
                                            case "ac_heart_bit":
                                                bitPrice.setText(price);
                                                break;
                                        }
                                        break;
                                    case "rose":
                                        switch (id) {
                                            case "ac_rose_roll":
                                                rollPrice.setText(price);
                                                break;
                                            case "ac_rose_bag":
                                                bagPrice.setText(price);
                                                break;
                                            case "ac_rose_plenty":
                                                plentyPrice.setText(price);
                                                break;
                                            case "ac_rose_bit":
                                                bitPrice.setText(price);
                                                break;
                                        }
                                        break;
                                    case "diamond":
                                        switch (id) {
                                            case "ac_dia_roll":
                                                rollPrice.setText(price);
                                                break;
                                            case "ac_dia_bag":
                                                bagPrice.setText(price);
                                                break;
                                            case "ac_dia_plenty":
                                                plentyPrice.setText(price);
                                                break;
                                            case "ac_dia_bit":
                                                bitPrice.setText(price);
                                                break;
                                        }
                                        break;

                                    case "diamond10":
                                        switch (id) {
                                            case "ac_10dia_roll":
                                                rollPrice.setText(price);
                                                break;
                                            case "ac_10dia_bag":
                                                bagPrice.setText(price);
                                                break;
                                            case "ac_10dia_plenty":
                                                plentyPrice.setText(price);
                                                break;
                                            case "ac_10dia_bit":
                                                bitPrice.setText(price);
                                                break;
                                        }
                                        break;
                                }
                            }
                        }
                    });
                }

                // Posted after the price runnable from the same thread, so the main looper fills
                // the prices first; setupViews runs even when no prices were stored.
                AntiCoinStore.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupViews();
                    }
                });
            }
        });
        thread.start();
    }
}
