package chat.anti.helpers;

import android.app.Activity;

import chat.anti.interfaces.CustomCallback;

import com.antiland.R;
import com.parse.ParseCloud;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Picks the newest purchase with state "0" from a list of purchase JSON strings and asks the
 * server to restore it. Each element must be a String; a failed cast or parse lands in the outer
 * catch.
 */
class Utils$44 implements Runnable {
    final List $purchases;
    final Activity $activity;
    final CustomCallback $callback;
    final boolean $saveProduct;
    final boolean $showErrors;

    Utils$44(List $purchases, Activity $activity, CustomCallback $callback, boolean $saveProduct, boolean $showErrors) {
        this.$purchases = $purchases;
        this.$activity = $activity;
        this.$callback = $callback;
        this.$saveProduct = $saveProduct;
        this.$showErrors = $showErrors;
    }

    @Override
    public void run() {
        if (Utils.getCurrentUser() != null)
            Utils.getCurrentUser().getObjectId();

        try {
            if ($purchases != null && !$purchases.isEmpty()) {
                boolean signatureVerified = false;
                long maxPurchaseTimestamp = 0;

                Iterator iterator = $purchases.iterator();
                String productId = "";
                String purchaseToken = "";
                String purchaseData = "";

                // Pick the newest purchase whose state is "0"
                while (iterator.hasNext()) {
                    String purchase = (String)iterator.next();
                    JSONObject first = new JSONObject(purchase);

                    // get() throws JSONException when the key is absent, which ends the whole loop
                    // through the outer catch.
                    Object item = first.get("purchaseState");
                    item.getClass().toString();

                    String purchaseState = "";

                    try {
                        // The state may arrive as a string or an integer. Any other type leaves it
                        // empty, and the entry is skipped.
                        if (item instanceof String) {
                            purchaseState = (String) item;
                        } else if (item instanceof Integer) {
                            purchaseState = String.valueOf((Integer) item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                        purchaseState = "";
                    }

                    if (!purchaseState.trim().equals("0")) {
                        continue;
                    }

                    // The time may be Long or Integer. Other types count as 0, which never beats
                    // the starting maximum of 0.
                    Object third = first.get("purchaseTime");
                    third.getClass().toString();

                    long purchaseTime = 0;

                    try {
                        if (third instanceof Long) {
                            purchaseTime = ((Long) third).longValue();
                        } else if (third instanceof Integer) {
                            purchaseTime = Long.valueOf((Integer)third);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                        purchaseTime = 0;
                    }

                    // Strictly greater, so among equal times the earliest entry in the list wins.
                    if (purchaseTime > maxPurchaseTimestamp) {
                        try {
                            productId = first.getString("productId");
                            purchaseToken = first.getString("purchaseToken");
                            purchaseData = purchase;
                        } catch (Exception e) {
                            e.printStackTrace();
                            e.getMessage();
                        }
                        // This is set whenever an entry is chosen here; no signature is checked in
                        // this method.
                        signatureVerified = true;
                        maxPurchaseTimestamp = purchaseTime;
                    }
                }

                // Example: entries (state 0, time 100), (state 1, time 300) and (state 0, time
                // 200) select the third, and its productId and token are sent.
                if (signatureVerified && !productId.isEmpty() && !purchaseToken.isEmpty()) {
                    final HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("product", productId);
                    params.put("token", purchaseToken);
                    params.put("v", String.valueOf(Utils.getAppVersion($activity)));
                    params.put("androidFlavor", Utils.getFlavor());

                    params.toString();

                    // The chosen entry's raw JSON travels to Utils$44$1 for the callback.
                    ParseCloud.callFunctionInBackground("restoreSubscriptionAndroid", params, new Utils$44$1(this, productId, purchaseData));
                } else {
                    // This message is for entries that exist but none qualify. The branch below
                    // reports a null or empty list.
                    if ($callback != null) {
                        $activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                $callback.onSuccess("no active subscriptions");
                            }
                        });
                    }
                    if ($showErrors) {
                        Utils.showToast($activity, $activity.getString(R.string.NO_PURCHASES_FOUND), 2);
                    }
                    Utils.hideProgress($activity);
                }
            } else {
                if ($callback != null) {
                    $activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            $callback.onSuccess("no subscriptions found");
                        }
                    });
                }
                Utils.hideProgress($activity);
                if ($showErrors) {
                    Utils.showToast($activity, $activity.getString(R.string.NO_PURCHASES_FOUND), 2);
                }
            }
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
            if ($showErrors) {
                Utils.showToast($activity, $activity.getString(R.string.ERROR_TRY_LATER), 2);
            }
            Utils.hideProgress($activity);
        }
    }
}
