package chat.anti.helpers;

import com.antiland.R;
import com.parse.FunctionCallback;
import com.parse.ParseException;

class Utils$44$1 implements FunctionCallback<Object> {
    final Utils$44 parent;
    final String $productId;
    final String $purchaseData;

    Utils$44$1(Utils$44 parent, String $productId, String $purchaseData) {
        this.parent = parent;
        this.$productId = $productId;
        this.$purchaseData = $purchaseData;
    }

    /**
     * On success, stored purchases are cleared, the callback gets the product, and the
     * subscription is saved if $saveProduct is set. On failure, a toast appears only if
     * $showErrors is set. Progress is hidden either way.
     */
    @Override
    public void done(Object object, ParseException e) {
        if (e == null) {
            Utils.clearPurchases(parent.$activity, null);

            if (parent.$callback != null) {
                parent.$activity.runOnUiThread(new Utils$44$1$1(this));
            }

            if (parent.$saveProduct) {
                Utils.saveSubscription(parent.$activity, $productId);
            }
        } else {
            if (parent.$showErrors) {
                Utils.showToast(parent.$activity, parent.$activity.getString(R.string.ERROR_TRY_LATER), 2);
            }
        }
        Utils.hideProgress(parent.$activity);
    }
}
