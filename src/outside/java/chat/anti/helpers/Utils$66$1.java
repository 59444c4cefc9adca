package chat.anti.helpers;

import chat.anti.interfaces.CustomCallback;

class Utils$66$1 extends CustomCallback {
    final Utils$66 parent;

    Utils$66$1(Utils$66 parent) {
        this.parent = parent;
    }

    /**
     * onSuccess only hides progress. onProgress also applies the status.
     */
    @Override
    public void onSuccess(Object params) {
        super.onSuccess(params);
        Utils.hideProgress(parent.$activity);
    }

    @Override
    public void onProgress(Object params) {
        super.onProgress(params);
        // The status is applied before progress is hidden.
        Utils.applyStatus(parent.$target, parent.$activity, false);
        Utils.hideProgress(parent.$activity);
    }
}
