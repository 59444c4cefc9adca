package chat.anti.helpers;

class Utils$57$1 implements Runnable {
    final Utils$57 parent;

    Utils$57$1(Utils$57 parent) {
        this.parent = parent;
    }

    /**
     * Runs 10,000 ms after a failed device save to try it again.
     */
    @Override
    public void run() {
        Utils.retrySaveDevice(parent.$token, parent.$context, parent.$user);
    }
}
