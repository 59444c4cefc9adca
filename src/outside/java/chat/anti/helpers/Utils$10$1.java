package chat.anti.helpers;

import chat.anti.interfaces.CustomCallback;

class Utils$10$1 extends CustomCallback {
    final Utils$10 parent;

    Utils$10$1(Utils$10 parent) {
        this.parent = parent;
    }

    /**
     * Only a String payload counts as the chosen reason; any other payload sends no report.
     */
    @Override
    public void onProgress(Object params) {
        if (params instanceof String) {
            Utils.reportProfile(parent.$userId, "none", parent.$profile.getAvatarUrl(), false, (String) params, parent.$activity, null);
        }
    }
}
