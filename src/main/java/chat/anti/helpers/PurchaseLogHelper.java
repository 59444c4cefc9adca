package chat.anti.helpers;

import android.content.Context;

/**
 * Records how a purchase ended in the purchase log (table purchlog).
 */
public class PurchaseLogHelper {

    public static void logSuccess(Context context, String orderId) {
        DBHelper.getInstance(context).markPurchaseCompleted(orderId, null);
    }

    /** Completes the entry and appends the error to its message. */
    public static void logFailure(Context context, String orderId, String message) {
        DBHelper.getInstance(context).finishPurchaseLog(orderId, message);
    }
}
