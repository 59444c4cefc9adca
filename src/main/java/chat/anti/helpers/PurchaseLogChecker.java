/*
 * check takes the application context and does all its work on a new thread. It reads every
 * purchase log entry, stops if any entry is still open, reports each entry that did not succeed,
 * and then deletes all entries, so each failure is reported only once.
 */
package chat.anti.helpers;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.objects.PurchLog;

/**
 * Reports each purchase that ended without success (event "purchase_failed" with the order id,
 * attempts and errors), then clears the purchase log. While a purchase is still open nothing is
 * reported or cleared.
 */
public class PurchaseLogChecker {

    public static void check(Activity activity) {
        // Only the application context goes into the thread, so the thread holds no Activity.
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(context);
                    List<PurchLog> logs = (List<PurchLog>) dbHelper.getAllPurchLogs();
                    for (PurchLog log : logs) {
                        // A single open entry stops the whole run, so reporting and deleting wait
                        // for a later check.
                        if (log.getCompleted() != 1) {
                            return;
                        }
                    }
                    for (PurchLog log : logs) {
                        if (log.getSucceeded() != 1) {
                            Map<String, String> params = new HashMap<>();
                            params.put("orderId", log.getProductId());
                            params.put("attempts", String.valueOf(log.getAttempts()));
                            // String.valueOf turns a null message into the text "null".
                            params.put("errors", String.valueOf(log.getMessage()));
                            AnalyticsHelper.logEvent("purchase_failed", params, context);
                        }
                    }
                    // When the list is empty nothing is deleted.
                    if (!logs.isEmpty()) {
                        dbHelper.deletePurchLogs();
                    }
                } catch (Exception e) {
                    // Any exception is printed and dropped; if it came before the delete, the
                    // entries stay for the next check.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
