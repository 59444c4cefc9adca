package chat.anti.helpers;

import chat.anti.interfaces.CustomCallback;

class Utils$11$1 extends CustomCallback {
    final Utils$11 parent;

    Utils$11$1(Utils$11 parent) {
        this.parent = parent;
    }

    /**
     * Only a String payload counts as the chosen reason. It becomes the first argument to banUser;
     * other payloads are ignored.
     */
    @Override
    public void onProgress(Object params) {
        if (params instanceof String) {
            KUtilsKt.banUser(
                (String) params,
                parent.$profile.getAvatarUrl(),
                parent.$userId,
                "none",
                "[none]",
                parent.$activity,
                null
            );
        }
    }
}
