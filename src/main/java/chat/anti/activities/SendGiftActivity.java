/*
 * Shows a screen where the user sends a gift (rose, teddy, heart, diamond or 10x diamond) to a
 * receiver, or picks one for themselves, paying in karma or tokens. onCreate reads the dialogue,
 * receiver, source and buying-session flag from the intent and binds the views. Once a current
 * user exists, either at once or through onUserLoaded, setupUi wires the buttons. Karma buttons go
 * through sendGift and processGift, and token buttons through buyWithTokens; both first create a
 * private chat when the dialogue id is "freshDialogue", then call sendGiftRequest, which calls the
 * "purchaseGift" cloud function. On a "not enough" error the user is sent to AntiCoinStore with
 * request code 41345, and onActivityResult sends the returned gift again in tokens; billing
 * purchases are fed into sendGift with their order data.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import chat.anti.MainApplication;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.GoogleBillingWrapper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Gift;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendGiftActivity extends BaseDesignActivity implements UserCallback {
    private TextView oldRoseText, oldTeddyText, oldHeartText, oldDiamondText, oldDiamond10Text, ac100Label, ac300Label, ac500Label, ac1000Label, ac9000Label;
    private Button sendRoseButton, sendTeddyButton, sendHeartButton, sendDiamondButton, sendDiamond10xButton, buyRoseButton, buyTeddyButton, buyHeartButton, buyDiamondButton, buyDiamond10xButton;
    /**
     * dialogueId starts as the "dialogue" extra, where the value "freshDialogue" means no chat
     * exists yet and createPrivateChat replaces it with the server's chat id. When receiverId
     * equals the current user's id, the screen works as a picker for the user's own artifacts.
     * fromSource becomes the suffix of every analytics event name logged here.
     */
    private String dialogueId, receiverId, fromSource;
    private ParseUser currentUser;
    private DBHelper dbHelper;
    private boolean buyingSession = false; // when true, a successful purchase shows the karma gained instead of opening the dialogue
    private List pendingItems = new ArrayList();
    /**
     * These values are sent as the "currency" parameter of purchaseGift; currencyKarma also
     * selects the karma branch of the "not enough" handling in sendGiftRequest.
     */
    private final String currencyTokens = "tokens";
    private final String currencyKarma = "karma";


    private GoogleBillingWrapper billingWrapper;

    /**
     * price is not sent to the server; it is only passed on as the store's "price" extra if the
     * server reports too few tokens.
     */
    private void buyWithTokens(final String artifactName, final int price) {
        if (dialogueId != null && dialogueId.equals("freshDialogue") && receiverId != null) {
            createPrivateChat(new CustomCallback() {
                @Override
                public void onProgress(Object o) {
                    super.onProgress(o);
                    // This reads the field dialogueId, which createPrivateChat has already set to
                    // the new chat's id before calling back.
                    sendGiftRequest(artifactName, price, dialogueId, currencyTokens);
                }
            });
        } else {
            sendGiftRequest(artifactName, price, dialogueId, currencyTokens);
        }
    }
    private void createPrivateChat(final CustomCallback callbackOnSuccess) {
        // Asks the server for a private chat with the receiver, stores it locally and uses it as the current dialogue
        Map<String, Object> params = new HashMap<>();
        // The app version code is sent as a string, and the friend name is fixed text rather than
        // the receiver's real name.
        params.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
        params.put("friendId", receiverId);
        params.put("friendName", "AntiChat Friend");
        params.put("isNumber", false);
        params.put("androidFlavor", Utils.getAppName());
        ParseCloud.callFunctionInBackground("createPrivateChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                // On an error or a result that is not a ParseObject, the error is shown, loading is
                // hidden and the callback is not called.
                if (e == null && o instanceof ParseObject) {
                    final ParseObject chatObject = (ParseObject) o;
                    // The local save runs on its own thread, so the dialogue id below is assigned
                    // and the callback may run before the chat is stored in the database.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<ParseObject> list = new ArrayList<>();
                            list.add(chatObject);
                            dbHelper.saveDialogues(list, currentUser.getObjectId(), false, true);
                        }
                    }).start();
                    // The field is set before the success callback runs, so callers that read
                    // dialogueId afterwards get the new chat id instead of "freshDialogue".
                    dialogueId = chatObject.getObjectId();
                    Utils.broadcastDialogueId(dialogueId, SendGiftActivity.this);
                    if (callbackOnSuccess != null) {
                        // The empty string argument is not used by either caller in this class.
                        callbackOnSuccess.onProgress("");
                    }
                } else {
                    if (e != null) {
                        Utils.handleParseError(e, SendGiftActivity.this);
                    } else {
                        Utils.showStatusMessage(SendGiftActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                    }
                    Utils.hideProgress(SendGiftActivity.this);
                }
            }
        });
    }
    /**
     * With no dialogue the progress indicator stays up for 2000 ms before the activity finishes;
     * the Handler is created on the main thread, so the Runnable runs there.
     */
    private void finishAndCleanup() {
        if (dialogueId == null) {
            Utils.showProgress(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Utils.hideProgress(SendGiftActivity.this);
                }
            }, 2000);
        } else {
            finish();
        }
    }
    /**
     * Needs a non-null currentUser, so it is only called from onCreate when a cached user exists
     * or from onUserLoaded.
     */
    private void setupUi() {
        String sendFor = getString(R.string.SEND_FOR);
        String getFor = getString(R.string.GET_FOR);
        String karmaSign = getString(R.string.KARMASIGN);
        String karmaWord = getString(R.string.KARMA);

        // set title
        if (currentUser.getObjectId().equals(receiverId)) {
            setTitle(getString(R.string.GET_ARTIFACTS));
            sendFor = getFor;
        }

        // gift prices
        int rosePrice = Utils.getGiftPrice("rose");
        int teddyPrice = Utils.getGiftPrice("teddy");
        int heartPrice = Utils.getGiftPrice("heart");
        int diamondPrice = Utils.getGiftPrice("diamond");
        int diamond10Price = Utils.getGiftPrice("diamond10");

        // show prices on the Send buttons
        sendRoseButton.setText(sendFor+" "+karmaSign+String.valueOf(rosePrice));
        sendTeddyButton.setText(sendFor+" "+karmaSign+String.valueOf(teddyPrice));
        sendHeartButton.setText(sendFor+" "+karmaSign+String.valueOf(heartPrice));
        sendDiamondButton.setText(sendFor+" "+karmaSign+String.valueOf(diamondPrice));
        sendDiamond10xButton.setText(sendFor+" "+karmaSign+String.valueOf(diamond10Price));

        // set karma values that will be received
        TextView roseInfo = (TextView) findViewById(R.id.rose_info);
        TextView teddyInfo = (TextView) findViewById(R.id.teddy_info);
        TextView heartInfo = (TextView) findViewById(R.id.heart_info);
        TextView diamondInfo = (TextView) findViewById(R.id.diamond_info);
        TextView diamondInfo10x = (TextView) findViewById(R.id.diamond_info10x);
        TextView nameDiamond10x = (TextView) findViewById(R.id.name_diamond10x);

        roseInfo.setText(karmaWord+" +"+karmaSign+String.valueOf(rosePrice / 2));
        teddyInfo.setText(karmaWord+" +"+karmaSign+String.valueOf( teddyPrice / 2));
        heartInfo.setText(karmaWord+" +"+karmaSign+String.valueOf(heartPrice / 2));
        diamondInfo.setText(karmaWord+" +"+karmaSign+String.valueOf(diamondPrice / 2));
        diamondInfo10x.setText(karmaWord+" +"+karmaSign+"50000"); // fixed karma reward for the 10x diamond
        nameDiamond10x.setText("10X "+nameDiamond10x.getText().toString());

        // Send buttons pay in karma: each logs "k_<item>_from_<source>" and calls sendGift with no
        // order id or token, which sendGift counts as a karma attempt.
        sendRoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("k_ros_from_"+fromSource, getApplicationContext());
                sendGift("rose",null,null);
            }
        });
        sendTeddyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("k_ted_from_"+fromSource, getApplicationContext());
                sendGift("teddy",null,null);
            }
        });
        sendHeartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("k_hea_from_"+fromSource, getApplicationContext());
                sendGift("heart",null,null);
            }
        });
        sendDiamondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("k_dia_from_"+fromSource, getApplicationContext());
                sendGift("diamond",null,null);
            }
        });
        sendDiamond10xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("k_10dia_from_"+fromSource, getApplicationContext());
                sendGift("diamond10",null,null);
            }
        });

        // set labels on the Buy buttons
        String selectOrSendText = getString(R.string.SEND_A_GIFT);
        if (currentUser.getObjectId().equals(receiverId)) {
            selectOrSendText = getString(R.string.SELECT);
        }
        buyRoseButton.setText(selectOrSendText);
        buyHeartButton.setText(selectOrSendText);
        buyTeddyButton.setText(selectOrSendText);
        buyDiamondButton.setText(selectOrSendText);
        buyDiamond10xButton.setText(selectOrSendText);

        // set on click listeners to buy buttons
        buyRoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("ac_ros_from_" + fromSource, getApplicationContext());
                buyWithTokens("rose", 100);
            }
        });
        buyTeddyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("ac_ted_from_" + fromSource, getApplicationContext());
                buyWithTokens("teddy", 300);
            }
        });
        buyHeartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("ac_hea_from_" + fromSource, getApplicationContext());
                buyWithTokens("heart", 500);
            }
        });
        buyDiamondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("ac_dia_from_" + fromSource, getApplicationContext());
                buyWithTokens("diamond", 1000);
            }
        });
        buyDiamond10xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("ac_10dia_from_" + fromSource, getApplicationContext());
                buyWithTokens("diamond10", 10000);
            }
        });
    }

    /**
     * If the product code or the name is null, nothing is sent. The amount is 0 because the karma
     * price is looked up again with getGiftPrice in the "not enough" branch. The gift's image URL
     * is passed as the dialogue id; for a fresh dialogue, sendGift has stored the new chat id
     * there.
     */
    private void processGift(Gift gift) {
        Log.i("purchases_test", "processSendingGift called");
        if (gift.getProductCode() != null && gift.getName() != null) {
            sendGiftRequest(gift.getProductCode(), 0, gift.getImageUrl(), currencyKarma);
        }
    }

    /**
     * The dialogueId parameter hides the field, so the request and onGiftSent use the id the
     * caller passed. The key is left out of the request when it is null. Progress is shown here
     * and hidden at the end of done in every branch.
     */
    private void sendGiftRequest(final String artifactName, final int amount, final String dialogueId, final String currency) {
        Map<String, Object> params = new HashMap<>();
        params.put("currency", currency);
        params.put("artifactName", artifactName);
        params.put("receiverId", receiverId);
        if (dialogueId != null) {
            params.put("dialogueId", dialogueId);
        }
        Utils.showProgress(this);
        ParseCloud.callFunctionInBackground("purchaseGift", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e == null) {
                    // successful transaction
                    if (buyingSession) {
                        // In a buying session the user is shown the karma gained: 50000 for
                        // diamond10, otherwise half the gift price; for example, a gift priced 300
                        // shows "+ " followed by the karma sign and 150.
                        int amount = artifactName.equals("diamond10") ? 50000 : Utils.getGiftPrice(artifactName) / 2;
                        String karmaSign = getString(R.string.KARMASIGN);
                        Utils.showStatusMessage(SendGiftActivity.this, "+ "+karmaSign+amount, 1);
                    } else {
                        Utils.showStatusMessage(SendGiftActivity.this, getString(R.string.OK), 1);
                        // Outside a buying session, the gift is reported as sent for the dialogue
                        // id that was used in the request.
                        Utils.onGiftSent(dialogueId, SendGiftActivity.this);
                    }
                } else {
                    // A server message containing "not enough", in any case, marks a balance
                    // shortage; every other error shows the generic try-later message.
                    if (e.getMessage().toLowerCase().contains("not enough")) {
                        if (currency.equals(currencyKarma)) {
                            FlurryAgent.logEvent("karmagift_error_fake");
                            if (currentUser != null) {
                                // The user is fetched again so that karma is computed from fresh
                                // values: karma is rating minus antiKarma, so rating 500 and
                                // antiKarma 120 give 380, which the dialog compares with the gift
                                // price.
                                currentUser.fetchInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        if (e == null) {

                                            int rating = currentUser.getInt("rating");
                                            int antikarma = currentUser.getInt("antiKarma");
                                            int currentKarma = rating - antikarma;
                                            final int artifactPrice = Utils.getGiftPrice(artifactName);

                                            // If the user chooses to buy tokens from the dialog,
                                            // the store opens with the getGiftPrice price and the
                                            // current dialogueId field, which may have changed
                                            // since the request.
                                            CustomCallback buyArtifactWithTokens = new CustomCallback() {
                                                @Override
                                                public void onProgress(Object o) {
                                                    Intent buyTokensAndBuyArtifact = new Intent(SendGiftActivity.this, AntiCoinStore.class);
                                                    buyTokensAndBuyArtifact.putExtra("from_gift", artifactName);
                                                    buyTokensAndBuyArtifact.putExtra("price", artifactPrice);
                                                    buyTokensAndBuyArtifact.putExtra("dialogue", SendGiftActivity.this.dialogueId);
                                                    startActivityForResult(buyTokensAndBuyArtifact, 41345);
                                                }
                                            };

                                            // sendOrBuy is true when the receiver is someone else,
                                            // and false when the user is picking a gift for
                                            // themselves.
                                            boolean sendOrBuy = !currentUser.getObjectId().equals(receiverId);
                                            Utils.showNotEnoughKarmaDialog(SendGiftActivity.this, artifactPrice, currentKarma, true, sendOrBuy, null, true, buyArtifactWithTokens);
                                        } else {
                                            Utils.handleParseError(e, SendGiftActivity.this);
                                        }
                                        Utils.hideProgress(SendGiftActivity.this);
                                    }
                                });
                            }
                        } else {
                            // A token shortage opens the store directly with the amount the caller
                            // passed, for example 300 for a teddy from its Buy button.
                            Intent buyTokensAndBuyArtifact = new Intent(SendGiftActivity.this, AntiCoinStore.class);
                            buyTokensAndBuyArtifact.putExtra("from_gift", artifactName);
                            buyTokensAndBuyArtifact.putExtra("price", amount);
                            buyTokensAndBuyArtifact.putExtra("dialogue", SendGiftActivity.this.dialogueId);
                            startActivityForResult(buyTokensAndBuyArtifact, 41345);
                        }
                    } else {
                        Utils.showStatusMessage(SendGiftActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                    }
                }
                Utils.hideProgress(SendGiftActivity.this);
            }
        });
    }
    /**
     * A null orderId means a karma send from a Send button; a non-null one comes from a billing
     * purchase. The Gift is built from the current receiver and dialogue fields.
     */
    private void sendGift(String productCode, final String orderId, final String token) {
        Utils.showProgress(this);
        Log.i("purchases_test", "sendGift method called");
        if (orderId == null) {
            FlurryAgent.logEvent("karmagift_attempt");
        }
        final Gift gift = new Gift(productCode, receiverId, dialogueId, orderId, token, 0);
        if (dialogueId != null && dialogueId.equals("freshDialogue") && receiverId != null) {
            createPrivateChat(new CustomCallback() {
                @Override
                public void onProgress(Object o) {
                    super.onProgress(o);
                    // By now the dialogueId field holds the new chat id; it is stored in the
                    // gift's image URL slot, which processGift forwards as the dialogue id.
                    gift.setImageUrl(dialogueId);
                    processGift(gift);
                }
            });
        } else {
            processGift(gift);
        }
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        // This is called after Utils.loadCurrentUser when onCreate had no cached user; until then
        // the buttons have no listeners.
        this.currentUser = user;
        setupUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 41345 is the request code sendGiftRequest uses to open AntiCoinStore. On RESULT_OK with
        // data, the returned "from", "dialogue" and "price" extras (price defaults to 0) are sent
        // again as a token purchase.
        if (requestCode == 41345) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String artifactName = data.getStringExtra("from");
                    String dialogueId = data.getStringExtra("dialogue");
                    int priceFromBuyGift = data.getIntExtra("price", 0);
                    sendGiftRequest(artifactName, priceFromBuyGift, dialogueId, currencyTokens);
                }
            }
        }
        // super is called for every request code, including 41345.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishAndCleanup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_gift);
        dialogueId = getIntent().getStringExtra("dialogue");
        dbHelper = DBHelper.getInstance(this);
        receiverId = getIntent().getStringExtra("receiversId");
        fromSource = getIntent().getStringExtra("from");
        // buyingSession defaults to false, so without the extra a successful send goes through
        // onGiftSent.
        buyingSession = getIntent().getBooleanExtra("buyingSession", false);
        AnalyticsHelper.logEvent("gift_act_from_"+fromSource, this);

        sendRoseButton = (Button) findViewById(R.id.gift_send_rose);
        sendTeddyButton = (Button) findViewById(R.id.gift_send_teddy);
        sendHeartButton = (Button) findViewById(R.id.gift_send_heart);
        sendDiamondButton = (Button) findViewById(R.id.gift_send_diamond);
        sendDiamond10xButton = (Button) findViewById(R.id.gift_send_diamond10x);

        buyRoseButton = (Button) findViewById(R.id.gift_buy_rose);
        buyTeddyButton = (Button) findViewById(R.id.gift_buy_teddy);
        buyHeartButton = (Button) findViewById(R.id.gift_buy_heart);
        buyDiamondButton = (Button) findViewById(R.id.gift_buy_diamond);
        buyDiamond10xButton = (Button) findViewById(R.id.gift_buy_diamond10x);

        oldRoseText = (TextView) findViewById(R.id.old_rose);
        oldTeddyText = (TextView) findViewById(R.id.old_teddy);
        oldHeartText = (TextView) findViewById(R.id.old_heart);
        oldDiamondText = (TextView) findViewById(R.id.old_diamond);
        oldDiamond10Text = (TextView) findViewById(R.id.old_diamond10);

        ac100Label = (TextView) findViewById(R.id.ac_100);
        ac300Label = (TextView) findViewById(R.id.ac_300);
        ac500Label = (TextView) findViewById(R.id.ac_500);
        ac1000Label = (TextView) findViewById(R.id.ac_1000);
        ac9000Label = (TextView) findViewById(R.id.ac_9000);

        // setupUi runs here only when a cached user exists; otherwise it waits for onUserLoaded.
        currentUser = Utils.getCurrentUser();
        if (currentUser != null) {
            setupUi();
        } else {
            Utils.loadCurrentUser(this);
        }

        // billing callbacks for gifts bought with real money
        GoogleBillingWrapper.BillingServiceCallbacks billingServiceCallbacks = new GoogleBillingWrapper.BillingServiceCallbacks() {
            @Override
            public void onBillingNotReady() {
                super.onBillingNotReady();
                Utils.showStatusMessage(SendGiftActivity.this, "No Google Billing available", -1);
            }
            @Override
            public void onPurchaseError(BillingResult billingResult) {
                super.onPurchaseError(billingResult);
                FlurryAgent.logEvent("buygift_appstore_reject");
                Utils.showStatusMessage(SendGiftActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
            }
            @Override
            public void onPurchasesLoaded(BillingResult billingResult, List<? extends Purchase> purchases) {
                // Only the first purchase, and only its first product, is used; a null or empty
                // list is ignored.
                if (purchases != null && !purchases.isEmpty()) {
                    FlurryAgent.logEvent("buygift_success");
                    Purchase purchase = purchases.get(0);
                    // These two values become sendGift's orderId and token arguments; because
                    // orderId is non-null, no karma attempt is logged.
                    final String orderId = purchase.getOriginalJson();
                    final String token = purchase.getOrderId();
                    String productCode = purchase.getProducts().get(0);
                    sendGift(productCode,orderId,token);
                }
            }
        };
        // The wrapper is built with the application context and reports back through the callbacks
        // above.
        billingWrapper = new GoogleBillingWrapper(MainApplication.getAppContext(), billingServiceCallbacks);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Utils.currentScreen and Utils.screenVisible are shared static state; onResume sets
        // "gifts" and true, and this resets them so they hold only while this screen is in the
        // foreground.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This pairs with onPause, which restores "none" and false.
        Utils.currentScreen = "gifts";
        Utils.screenVisible = true;
        FlurryAgent.logEvent("Gifts_DidAppear");
    }
}
