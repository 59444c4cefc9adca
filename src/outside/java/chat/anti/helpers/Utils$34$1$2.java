package chat.anti.helpers;

class Utils$34$1$2 implements Runnable {
    final Utils$34$1 parent;

    Utils$34$1$2(Utils$34$1 parent) {
        this.parent = parent;
    }

    /**
     * Runs on the UI thread. An empty string reports that the fetch failed.
     */
    @Override
    public void run() {
        parent.parent.$callback.onSuccess("");
    }
}
