package chat.anti.helpers;

import chat.anti.objects.PurchasedProduct;

class Utils$44$1$1 implements Runnable {
    final Utils$44$1 parent;

    Utils$44$1$1(Utils$44$1 parent) {
        this.parent = parent;
    }

    /**
     * Runs on the UI thread. It passes the restored product id and the raw purchase JSON.
     */
    @Override
    public void run() {
        parent.parent.$callback.onProgress(new PurchasedProduct(parent.$productId, parent.$purchaseData));
    }
}
